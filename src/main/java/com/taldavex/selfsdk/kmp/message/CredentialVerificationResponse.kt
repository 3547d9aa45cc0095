/*
 * Read-only view of a decoded credential verification response: decode turns Content into an
 * instance holding a native handle in ptr, each accessor reads from native code, and errorMessage
 * is declared nullable.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential

class CredentialVerificationResponse(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun decode(content: Content): CredentialVerificationResponse
    }

    external fun responseTo(): ByteArray
    external fun status(): ResponseStatus
    external fun errorMessage(): String?
    external fun credentials(): Array<VerifiableCredential>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
