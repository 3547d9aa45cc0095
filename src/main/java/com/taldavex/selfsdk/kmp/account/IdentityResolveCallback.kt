/*
 * Receives a completion status and a nullable identity Document result.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.identity.Document

interface IdentityResolveCallback {
  fun onCompletion(status: SelfStatus, document: Document?)
}
