/*
 * A single claim condition made of a claim field, a ComparisonOperator and a claim value. The
 * constructor is internal, so callers build one with create, and the getters read the three parts
 * back.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class CredentialPresentationDetailParameter internal constructor(var ptr: Long): JVMPlatform() {
    external fun operator(): ComparisonOperator
    external fun claimField(): String
    external fun claimValue(): String
    private external fun destroy()
    
    companion object {
        external fun create(operator: ComparisonOperator, claimField: String, claimValue: String): CredentialPresentationDetailParameter
    }

    protected fun finalize() {
        destroy()
    }
}
