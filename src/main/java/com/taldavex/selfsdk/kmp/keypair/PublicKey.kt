/*
 * Common contract for public keys, encoded as hex text or raw bytes.
 */
package com.taldavex.selfsdk.kmp.keypair

interface PublicKey {
    fun encodeHex(): String
    fun encodeBytes(): ByteArray
}
