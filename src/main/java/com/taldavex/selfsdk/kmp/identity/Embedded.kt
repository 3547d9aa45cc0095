/*
 * Description backed by a native embedded-key handle; address and controller come from native
 * code, and controller may be null.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.keypair.PublicKey

class Embedded(var ptr: Long) : Description {
    override external fun address(): PublicKey
    override external fun controller(): com.taldavex.selfsdk.kmp.keypair.signing.PublicKey?

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
