/*
 * Wraps a native welcome event, giving its sender and recipient keys and the crypto Welcome it
 * carries.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Welcome(
    val ptr: Long
) : JVMPlatform() {
    external fun toAddress(): PublicKey
    external fun fromAddress(): PublicKey
    external fun welcome(): com.taldavex.selfsdk.kmp.crypto.Welcome

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
