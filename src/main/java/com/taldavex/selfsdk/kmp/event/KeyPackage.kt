/*
 * Wraps a native key package event, giving its sender and recipient keys and the crypto KeyPackage
 * it carries, with the handle kept private.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class KeyPackage(
    private val ptr: Long
) : JVMPlatform() {
    external fun toAddress(): PublicKey
    external fun fromAddress(): PublicKey
    external fun keyPackage(): com.taldavex.selfsdk.kmp.crypto.KeyPackage

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
