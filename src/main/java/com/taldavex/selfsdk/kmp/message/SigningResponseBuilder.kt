/*
 * Builds a signing response in native code: the answered request id and status are set, then
 * payloads, presentations and assets are added through chained setters before finish returns
 * Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class SigningResponseBuilder : JVMPlatform() {
    companion object {
        private external fun initialize(): Long
    }

    var ptr: Long = initialize()

    external fun responseTo(requestId: ByteArray): SigningResponseBuilder
    external fun status(status: ResponseStatus): SigningResponseBuilder
    /**
     * Each payload is given together with the PublicKeys of its signers.
     */
    external fun payload(payload: SigningPayload, signers: Array<PublicKey>): SigningResponseBuilder
    external fun presentation(presentation: VerifiablePresentation): SigningResponseBuilder
    external fun asset(asset: BinaryObject): SigningResponseBuilder
    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
