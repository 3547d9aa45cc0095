/*
 * Reads the request hash from a native integrity handle, which is destroyed on finalization.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.JVMPlatform

class Integrity(
    var ptr: Long
) : JVMPlatform() {
    external fun requestHash(): ByteArray

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
