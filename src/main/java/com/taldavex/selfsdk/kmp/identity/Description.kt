/*
 * Common view of Embedded and Reference entries: an address and an optional controller key.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.keypair.PublicKey

interface Description {
    fun address(): PublicKey
    fun controller(): com.taldavex.selfsdk.kmp.keypair.signing.PublicKey?
}
