/*
 * Exposes the sender and recipient keys of a native proposal event, destroyed natively when
 * finalized.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Proposal(
    val ptr: Long
) : JVMPlatform() {
    external fun toAddress(): PublicKey
    external fun fromAddress(): PublicKey

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
