/*
 * Decoded credential message. decode reads a Content into native memory at ptr. The getters return
 * its verifiable presentations, verifiable credentials and binary assets as arrays whose elements
 * may be null. finalize calls the native destroy.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class Credential internal constructor(var ptr: Long): JVMPlatform() {
    external fun presentations(): Array<VerifiablePresentation?>
    external fun credentials(): Array<VerifiableCredential?>
    external fun assets(): Array<BinaryObject?>
    private external fun destroy()
    
    companion object {
        external fun decode(content: Content): Credential
    }

    protected fun finalize() {
        destroy()
    }
}
