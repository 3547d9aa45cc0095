/*
 * Wraps a native notification event that carries only a ContentSummary instead of full Content,
 * plus its id and its sender and recipient keys.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.ContentSummary

class Notification(
    val ptr: Long
) : JVMPlatform() {
    external fun id(): ByteArray
    external fun toAddress(): PublicKey
    external fun fromAddress(): PublicKey
    external fun contentSummary(): ContentSummary

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
