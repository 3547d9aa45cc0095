/*
 * Wraps a signing public key held in native memory at ptr. The constructor is internal, so outside
 * code gets keys from decodeHex or decodeBytes.
 */
package com.taldavex.selfsdk.kmp.keypair.signing

class PublicKey internal constructor(private var ptr: Long): com.taldavex.selfsdk.kmp.keypair.PublicKey {
    external override fun encodeHex(): String
    external override fun encodeBytes(): ByteArray
    private external fun destroy()
    
    companion object {
        external fun decodeHex(publicKeyHex: String): PublicKey
        external fun decodeBytes(publicKeyBytes: ByteArray): PublicKey
    }

    /**
     * Collection triggers the native destroy for ptr.
     */
    protected fun finalize() {
        destroy()
    }
}
