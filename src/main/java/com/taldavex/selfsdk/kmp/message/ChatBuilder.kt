/*
 * Assembles chat Content step by step. Construction takes a native handle from initialize.
 * message, reference and attach each return a ChatBuilder so calls can be chained, and finish
 * yields the Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject

class ChatBuilder(): JVMPlatform() {
    private external fun destroy()
    
    companion object {
        private external fun initialize(): Long
    }

    protected fun finalize() {
        destroy()
    }

    /**
     * Set once at construction from the value that initialize returns in native code.
     */
    var ptr: Long = initialize()

    external fun message(message: String): ChatBuilder
    external fun reference(messageId: ByteArray): ChatBuilder
    external fun attach(attachment: BinaryObject): ChatBuilder
    external fun finish(): Content
}
