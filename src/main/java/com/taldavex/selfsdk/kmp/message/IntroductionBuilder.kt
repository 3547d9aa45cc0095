/*
 * Builds an introduction message in native code: a document address, presentations, assets and
 * tokens are passed to setters that each return the builder type, and finish encodes them into
 * Content, the same parts Introduction exposes after decode.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.token.Token

class IntroductionBuilder : JVMPlatform() {
    companion object {
        private external fun initialize(): Long
    }

    var ptr: Long = initialize()

    external fun documentAddress(address: PublicKey): IntroductionBuilder
    external fun presentation(presentation: VerifiablePresentation): IntroductionBuilder
    external fun asset(asset: BinaryObject): IntroductionBuilder
    external fun token(token: Token): IntroductionBuilder
    external fun finish(): Content

    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
