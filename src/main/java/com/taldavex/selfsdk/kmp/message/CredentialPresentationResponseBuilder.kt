/*
 * Builds a presentation response as Content. A native handle comes from initialize at
 * construction. Chained setters fill it, and finish produces the Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialPresentationResponseBuilder(): JVMPlatform() {
    private external fun destroy()
    
    companion object {
        private external fun initialize(): Long
    }

    protected fun finalize() {
        destroy()
    }

    var ptr: Long = initialize()

    /**
     * Takes the id of the answered request as raw bytes, the same form that responseTo returns
     * when the response is decoded.
     */
    external fun responseTo(requestId: ByteArray): CredentialPresentationResponseBuilder
    external fun status(status: ResponseStatus): CredentialPresentationResponseBuilder
    external fun presentation(verifiablePresentation: VerifiablePresentation): CredentialPresentationResponseBuilder
    external fun finish(): Content
}
