/*
 * Decoded discovery request: decode turns Content into an instance whose ptr is a native handle,
 * and the accessors return its key package and expiry.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.crypto.KeyPackage

class DiscoveryRequest(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun decode(content: Content): DiscoveryRequest
    }

    external fun keyPackage(): KeyPackage
    external fun expires(): Long

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
