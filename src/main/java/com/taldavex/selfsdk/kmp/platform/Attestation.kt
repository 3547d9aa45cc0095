/*
 * Native factories build an Attestation from an application key and integrity token, holding only
 * the native handle.
 */
package com.taldavex.selfsdk.kmp.platform

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

// ptr holds the handle of the native attestation object
class Attestation(private var ptr: Long) : JVMPlatform() {

    companion object {
        external fun playIntegrity(applicationAddress: PublicKey, integrityToken: ByteArray): Attestation
        external fun deviceCheck(applicationAddress: PublicKey, integrityToken: ByteArray): Attestation
    }

    private external fun destroy()

    /**
     * The JVM calls finalize at most once, so the native object is released once, after
     * collection.
     */
    protected fun finalize() {
        destroy()
    }
}
