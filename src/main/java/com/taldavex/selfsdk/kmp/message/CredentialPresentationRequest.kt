/*
 * Decoded request asking another party to present credentials. decode reads it from a Content. The
 * getters return presentation types, per-credential details, proof presentations and an expiry as
 * a Long.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialPresentationRequest internal constructor(var ptr: Long): JVMPlatform() {
    external fun presentationType(): Array<String?>
    external fun details(): Array<CredentialPresentationDetail?>
    external fun proof(): Array<VerifiablePresentation?>
    external fun expires(): Long
    private external fun destroy()
    
    companion object {
        external fun decode(content: Content): CredentialPresentationRequest
    }

    protected fun finalize() {
        destroy()
    }
}
