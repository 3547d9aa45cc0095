/*
 * Builds a signing request: payloads are added through chained native setters, requireLiveness
 * takes no argument, and finish returns the encoded Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class SigningRequestBuilder : JVMPlatform() {
    companion object {
        private external fun initialize(): Long
    }

    var ptr: Long = initialize()

    external fun payload(payload: SigningPayload): SigningRequestBuilder
    external fun requireLiveness(): SigningRequestBuilder
    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
