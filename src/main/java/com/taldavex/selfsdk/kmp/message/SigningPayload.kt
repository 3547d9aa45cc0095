/*
 * Native-backed payload carried by signing messages; payloadType reports its kind.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class SigningPayload(var ptr: Long) : JVMPlatform() {
    external fun payloadType(): SigningPayloadType

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
