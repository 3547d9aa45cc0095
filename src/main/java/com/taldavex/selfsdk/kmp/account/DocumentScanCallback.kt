/*
 * Receives a status plus an optional document type and field-value map.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.error.SelfStatus

interface DocumentScanCallback {
  fun onCompletion(status: SelfStatus, documentType: String?, documentValues: Map<String, String>?)
}
