/*
 * Receives a completion status and a nullable downloaded BinaryObject.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.error.SelfStatus

interface ObjectDownloadCallback {
  fun onCompletion(status: SelfStatus, binaryObject: BinaryObject?)
}
