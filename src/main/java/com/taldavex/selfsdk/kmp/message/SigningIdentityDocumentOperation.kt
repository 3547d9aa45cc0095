/*
 * Pairs an identity document address with an Operation for signing: create encodes the pair into a
 * SigningPayload, and decode turns such a payload back into an instance whose accessors read the
 * pair from native code.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.identity.Operation
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class SigningIdentityDocumentOperation(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun create(documentAddress: PublicKey, operation: Operation): SigningPayload
        external fun decode(payload: SigningPayload): SigningIdentityDocumentOperation
    }

    external fun documentAddress(): PublicKey
    external fun operation(): Operation

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
