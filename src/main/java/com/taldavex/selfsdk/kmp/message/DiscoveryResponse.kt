/*
 * Decoded discovery response read from native code: the id of the answered request as bytes, a
 * ResponseStatus and an error message that may be null.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class DiscoveryResponse(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun decode(content: Content): DiscoveryResponse
    }

    external fun responseTo(): ByteArray
    external fun status(): ResponseStatus
    external fun errorMessage(): String?

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
