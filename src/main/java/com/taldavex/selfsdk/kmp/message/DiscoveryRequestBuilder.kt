/*
 * Builds a discovery request: a key package and an expiry are set through chained native setters,
 * each declared to return the builder, then finish returns the encoded Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.crypto.KeyPackage

class DiscoveryRequestBuilder : JVMPlatform() {
    companion object {
        private external fun initialize(): Long
    }

    var ptr: Long = initialize()

    external fun keyPackage(keyPackage: KeyPackage): DiscoveryRequestBuilder
    external fun expires(expires: Long): DiscoveryRequestBuilder
    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
