/*
 * One piece of evidence in a verification request: a type string plus the BinaryObject holding the
 * evidence, both read natively.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject

class CredentialVerificationEvidence internal constructor(var ptr: Long): JVMPlatform() {
    external fun evidenceType(): String
    external fun binaryObject(): BinaryObject
    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
