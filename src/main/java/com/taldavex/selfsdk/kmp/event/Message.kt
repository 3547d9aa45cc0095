/*
 * Reads a native message event through its ptr handle: its id, sender and recipient keys, Content,
 * and its sequence and timestamp as Long values; finalization calls the native destroy.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Content

class Message(
    var ptr: Long
) : JVMPlatform() {
    external fun id(): ByteArray
    external fun toAddress(): PublicKey
    external fun fromAddress(): PublicKey
    external fun content(): Content
    external fun sequence(): Long
    external fun timestamp(): Long

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
