/*
 * Wraps a native binary object reached through ptr: each accessor is a JNI call, create builds one
 * from a MIME type and bytes, and finalize calls the native destroy when the object is collected.
 */
package com.taldavex.selfsdk.kmp.asset

import com.taldavex.selfsdk.kmp.JVMPlatform

class BinaryObject(private var ptr: Long) : JVMPlatform() {
    external fun id(): ByteArray?
    external fun key(): ByteArray?
    external fun hash(): ByteArray?
    external fun data(): ByteArray?
    external fun mimeType(): String

    companion object {
        external fun create(mimeType: String, data: ByteArray): BinaryObject
    }

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
