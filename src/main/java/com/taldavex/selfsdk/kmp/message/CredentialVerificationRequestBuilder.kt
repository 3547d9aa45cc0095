/*
 * Assembles a credential verification request in native code: the builder is chained through
 * setters that are each declared to return the builder type, then finish turns the accumulated
 * state into Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialVerificationRequestBuilder : JVMPlatform() {
    companion object {
        private external fun initialize(): Long
    }

    /**
     * Set from the native initialize when the builder is constructed; finalize calls the native
     * destroy once the garbage collector finalizes the object.
     */
    var ptr: Long = initialize()

    external fun credentialType(credentialType: Array<String>): CredentialVerificationRequestBuilder
    external fun proof(verifiablePresentation: VerifiablePresentation): CredentialVerificationRequestBuilder
    external fun evidence(evidenceType: String, evidence: BinaryObject): CredentialVerificationRequestBuilder
    external fun <T : Any> parameters(key: String, value: T): CredentialVerificationRequestBuilder
    external fun expires(expires: Long): CredentialVerificationRequestBuilder
    external fun integrityCheck(): CredentialVerificationRequestBuilder
    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
