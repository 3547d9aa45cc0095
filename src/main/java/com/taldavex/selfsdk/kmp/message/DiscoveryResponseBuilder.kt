/*
 * Builds a discovery response: the answered request's id bytes and a ResponseStatus are set
 * through chained native setters, and finish returns the Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class DiscoveryResponseBuilder : JVMPlatform() {
    companion object {
        private external fun initialize(): Long
    }

    var ptr: Long = initialize()

    external fun responseTo(requestId: ByteArray): DiscoveryResponseBuilder
    external fun status(status: ResponseStatus): DiscoveryResponseBuilder
    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
