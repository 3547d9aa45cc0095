/*
 * Builds a presentation request as Content. Construction obtains a native handle from initialize.
 * Each setter returns a builder for chaining, and finish produces the Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialPresentationRequestBuilder(): JVMPlatform() {
    private external fun destroy()
    
    companion object {
        private external fun initialize(): Long
    }

    protected fun finalize() {
        destroy()
    }

    var ptr: Long = initialize()

    external fun presentationType(presentationType: Array<String>): CredentialPresentationRequestBuilder
    /**
     * Each call supplies one detail: the credential types it targets and the parameters made with
     * CredentialPresentationDetailParameter.create.
     */
    external fun details(credentialType: Array<String>, parameters: Array<CredentialPresentationDetailParameter>): CredentialPresentationRequestBuilder
    external fun expires(expires: Long): CredentialPresentationRequestBuilder
    external fun proof(verifiablePresentation: VerifiablePresentation): CredentialPresentationRequestBuilder
    external fun finish(): Content
}
