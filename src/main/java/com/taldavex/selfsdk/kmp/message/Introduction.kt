/*
 * Decoded introduction message: decode turns Content into an instance backed by the native handle
 * in ptr, exposing a signing PublicKey as the document address along with presentations, assets
 * and tokens.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.token.Token

class Introduction(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun decode(content: Content): Introduction
    }

    external fun documentAddress(): PublicKey
    /**
     * Declared nullable, unlike assets and tokens, so callers must handle null.
     */
    external fun presentations(): Array<VerifiablePresentation>?
    external fun assets(): Array<BinaryObject>
    external fun tokens(): Array<Token>

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
