/*
 * Receives a completion status together with a signing public key address.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

interface ConnectionCallback {
  fun onCompletion(status: SelfStatus, address: PublicKey)
}
