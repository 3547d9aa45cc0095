/*
 * Wraps a native identity operation. decodeBytes needs the owning document's address alongside the
 * bytes, encodeBytes serialises it back, and the instance exposes its sequence, hash, per-action
 * summaries and a signer check.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Operation(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun decodeBytes(documentAddress: PublicKey, operationBytes: ByteArray): Operation
    }

    external fun sequence(): Long
    external fun hash(): ByteArray
    external fun signedBy(signer: PublicKey): Boolean
    external fun actions(): Array<ActionSummary>
    external fun encodeBytes(): ByteArray

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
