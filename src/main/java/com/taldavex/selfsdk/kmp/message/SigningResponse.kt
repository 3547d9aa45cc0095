/*
 * Decoded signing response: decode turns Content into an instance holding a native handle, and the
 * accessors return the answered request id, status, error message, payloads, presentations and
 * assets.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class SigningResponse(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun decode(content: Content): SigningResponse
    }

    external fun responseTo(): ByteArray
    external fun status(): ResponseStatus
    external fun errorMessage(): String?
    external fun payloads(): Array<SigningPayload>
    /**
     * Declared nullable, unlike payloads and assets.
     */
    external fun presentations(): Array<VerifiablePresentation>?
    external fun assets(): Array<BinaryObject>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
