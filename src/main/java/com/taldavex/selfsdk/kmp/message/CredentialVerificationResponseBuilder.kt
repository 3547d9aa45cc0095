/*
 * Builds the Content of a credential verification response: the id bytes of the request being
 * answered, a ResponseStatus and verifiable credentials are passed to chained native setters, and
 * finish produces the Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential

class CredentialVerificationResponseBuilder : JVMPlatform() {
    companion object {
        private external fun initialize(): Long
    }

    var ptr: Long = initialize()

    external fun responseTo(requestId: ByteArray): CredentialVerificationResponseBuilder
    external fun status(status: ResponseStatus): CredentialVerificationResponseBuilder
    external fun credential(verifiableCredential: VerifiableCredential): CredentialVerificationResponseBuilder
    external fun finish(): Content

    private external fun destroy()

    /**
     * Releases the native state through destroy when the garbage collector finalizes the builder.
     */
    protected fun finalize() {
        destroy()
    }
}
