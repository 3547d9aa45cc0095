/*
 * Wraps a native reference handle whose only readable value is its id bytes.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.JVMPlatform

class Reference(var ptr: Long) : JVMPlatform() {
    external fun id(): ByteArray

    private external fun destroy()

    protected fun finalize() {
        this.destroy()
    }
}
