/*
 * Wraps a native verifiable presentation decoded from bytes. It exposes its type, its holder and
 * the credentials it contains as VerifiableCredential wrappers, can validate and re-encode itself,
 * and calls destroy on finalization.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.JVMPlatform

class VerifiablePresentation(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun decodeBytes(verifiablePresentationBytes: ByteArray): VerifiablePresentation
    }

    external fun presentationType(): Array<String>
    external fun holder(): Address
    external fun credentials(): Array<VerifiableCredential>

    external fun validate(): Unit
    external fun encodeBytes(): ByteArray

    private external fun destroy(): Unit

    protected fun finalize(): Unit {
        destroy()
    }
}
