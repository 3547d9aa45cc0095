/*
 * Decoded reply to a presentation request. responseTo gives the id of the request it answers.
 * status and the nullable errorMessage report the outcome, and presentations lists the returned
 * verifiable presentations.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialPresentationResponse internal constructor(var ptr: Long): JVMPlatform() {
    external fun responseTo(): ByteArray
    external fun status(): ResponseStatus
    external fun errorMessage(): String?
    external fun presentations(): Array<VerifiablePresentation?>
    private external fun destroy()
    
    companion object {
        external fun decode(content: Content): CredentialPresentationResponse
    }

    protected fun finalize() {
        destroy()
    }
}
