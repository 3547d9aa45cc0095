/*
 * One entry of a ContentSummary. descriptionType tells which kind of entry it is. Every typed
 * getter, such as chatMessage, credential, asset or signature, has a nullable return, so callers
 * should check the type first and handle null.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject

class ContentSummaryDescription internal constructor(var ptr: Long): JVMPlatform() {
    external fun descriptionType(): ContentSummaryDescriptionType
    external fun chatMessage(): String?
    external fun chatReference(): ByteArray?
    external fun chatAttachment(): BinaryObject?
    external fun credential(): Array<String>?
    external fun presentation(): Array<String>?
    external fun asset(): BinaryObject?
    external fun signature(): SigningPayloadType?
    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
