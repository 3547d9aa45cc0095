/*
 * Builds a Presentation through a native builder that initialize creates at construction and that
 * is kept in the private ptr. Type, holder and credentials are set by chained native calls, finish
 * produces the Presentation, and finalize calls destroy.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.JVMPlatform

class PresentationBuilder(
) : JVMPlatform() {
    private var ptr: Long = initialize()

    companion object {
        private external fun initialize(): Long
    }

    external fun presentationType(presentationType: Array<String>): PresentationBuilder
    external fun holder(holder: Address): PresentationBuilder
    external fun credentialAdd(verifiableCredential: VerifiableCredential): PresentationBuilder
    external fun finish(): Presentation

    private external fun destroy(): Unit

    protected fun finalize(): Unit {
        destroy()
    }
}
