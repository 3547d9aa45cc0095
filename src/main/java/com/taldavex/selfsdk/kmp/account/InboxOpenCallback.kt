/*
 * Receives a completion status and a signing public key address result.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

interface InboxOpenCallback {
  fun onCompletion(status: SelfStatus, address: PublicKey)
}
