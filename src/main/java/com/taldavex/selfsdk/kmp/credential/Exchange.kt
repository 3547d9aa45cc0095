/*
 * Wraps a native exchange record through ptr; every accessor is a JNI call, underLicense may
 * return null, and finalize calls destroy.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Exchange(var ptr: Long) : JVMPlatform() {
    external fun withAddress(): PublicKey
    external fun credentialHash(): ByteArray
    external fun underLicense(): License?
    external fun sharedAt(): Long

    private external fun destroy(): Unit

    protected fun finalize(): Unit {
        destroy()
    }
}
