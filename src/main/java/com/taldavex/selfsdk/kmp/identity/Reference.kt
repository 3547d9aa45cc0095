/*
 * Description for a key held by reference, which adds method() to report its Method; the native
 * handle is destroyed at finalization.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.keypair.PublicKey

class Reference(var ptr: Long) : Description {
    external fun method(): Method
    override external fun address(): PublicKey
    override external fun controller(): com.taldavex.selfsdk.kmp.keypair.signing.PublicKey?

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
