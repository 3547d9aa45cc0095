/*
 * Single-method callback that receives only a SelfStatus on completion.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.error.SelfStatus

interface StatusCallback {
  fun onCompletion(status: SelfStatus)
}
