/*
 * Message content backed by native memory. It exposes its id, type and summary, and typed classes
 * such as Chat decode from it.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class Content internal constructor(var ptr: Long): JVMPlatform() {
    external fun id(): ByteArray
    external fun contentType(): ContentType
    external fun summary(): ContentSummary
    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
