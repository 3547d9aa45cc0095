/*
 * Decoded receipt: two native accessors return the ids of messages marked read and of messages
 * marked delivered, each id as a byte array.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class Receipt(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun decode(content: Content): Receipt
    }

    external fun read(): Array<ByteArray>
    external fun delivered(): Array<ByteArray>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
