/*
 * Key/value entry of a verification request. value is typed Any, so callers must check its runtime
 * type.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class CredentialVerificationParameter internal constructor(var ptr: Long): JVMPlatform() {
    external fun key(): String
    external fun value(): Any
    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
