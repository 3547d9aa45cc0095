/*
 * Wraps a publicly readable native handle ptr, and finalize calls the native destroy when the
 * garbage collector finalizes this object.
 */
package com.taldavex.selfsdk.kmp.crypto

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Welcome(val ptr: Long): JVMPlatform() {
    external fun toAddress(): PublicKey

    external fun fromAddress(): PublicKey

    private external fun destroy()
    protected fun finalize() {
        destroy()
    }
}
