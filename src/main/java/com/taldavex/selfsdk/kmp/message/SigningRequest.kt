/*
 * Decoded signing request: native accessors return its payloads, whether liveness is required, and
 * the expiry as a Long.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class SigningRequest(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun decode(content: Content): SigningRequest
    }

    external fun payloads(): Array<SigningPayload>
    external fun requiresLiveness(): Boolean
    external fun expires(): Long

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
