/*
 * Wraps a native address held through ptr; companion factories build one from public keys or
 * decode one from a string, and the accessors, toString and destroy all run in native code.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.identity.Method
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Address(var ptr: Long) : JVMPlatform() {
    external fun method(): Method

    external fun address(): PublicKey

    /**
     * Nullable, unlike address(), so callers must handle a missing signing key.
     */
    external fun signingKey(): PublicKey?

    companion object {
        external fun aure(address: PublicKey): Address
        external fun aureWithKey(address: PublicKey, key: PublicKey): Address
        external fun key(address: PublicKey) : Address

        external fun decode(did: String) : Address
    }

    external override fun toString(): String

    private external fun destroy(): Unit

    protected fun finalize(): Unit {
        destroy()
    }
}
