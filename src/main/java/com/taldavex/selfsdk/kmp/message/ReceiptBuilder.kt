/*
 * Builds a receipt in native code: read and delivered each take one message id as bytes, and
 * finish returns the Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class ReceiptBuilder : JVMPlatform() {
    companion object {
        private external fun initialize(): Long
    }

    var ptr: Long = initialize()

    external fun read(messageId: ByteArray): ReceiptBuilder
    external fun delivered(messageId: ByteArray): ReceiptBuilder
    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
