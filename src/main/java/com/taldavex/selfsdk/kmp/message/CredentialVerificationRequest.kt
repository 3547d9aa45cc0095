/*
 * Decoded request asking another party to verify a credential. decode reads it from a Content. The
 * getters return credential types, proof presentations, evidence items, key/value parameters and
 * an expiry. Array elements may be null, so callers must handle empty slots.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialVerificationRequest internal constructor(var ptr: Long): JVMPlatform() {
    external fun credentialType(): Array<String?>
    external fun proof(): Array<VerifiablePresentation?>
    external fun evidence(): Array<CredentialVerificationEvidence?>
    external fun parameters(): Array<CredentialVerificationParameter?>
    external fun expires(): Long
    private external fun destroy()
    
    companion object {
        external fun decode(content: Content): CredentialVerificationRequest
    }

    protected fun finalize() {
        destroy()
    }
}
