/*
 * Summary of a Content, read natively: its id, content type and an array of descriptions whose
 * slots may be null.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform

class ContentSummary internal constructor(var ptr: Long): JVMPlatform() {
    external fun id(): ByteArray
    external fun contentType(): ContentType
    external fun descriptions(): Array<ContentSummaryDescription?>
    private external fun destroy()

    protected fun finalize() {
        destroy()
    }
}
