/*
 * One requested credential in a presentation request: the credential type names plus the claim
 * parameters that constrain it.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class CredentialPresentationDetail internal constructor(var ptr: Long): JVMPlatform() {
    external fun credentialType(): Array<String?>
    external fun parameters(): Array<CredentialPresentationDetailParameter?>
    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
