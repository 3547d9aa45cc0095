/*
 * Builds credential-sharing Content. Construction takes a native handle from initialize.
 * presentation, credential and asset each pass one item to native code and return a
 * CredentialBuilder, so calls can be chained. finish turns the items given so far into Content.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation

class CredentialBuilder(): JVMPlatform() {
    private external fun destroy()
    
    companion object {
        private external fun initialize(): Long
    }

    protected fun finalize() {
        destroy()
    }

    var ptr: Long = initialize()

    external fun presentation(verifiablePresentation: VerifiablePresentation): CredentialBuilder
    external fun credential(verifiableCredential: VerifiableCredential): CredentialBuilder
    external fun asset(asset: BinaryObject): CredentialBuilder
    external fun finish(): Content
}
