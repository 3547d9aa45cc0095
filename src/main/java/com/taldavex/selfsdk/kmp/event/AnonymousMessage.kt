/*
 * Wraps a native anonymous message held by the ptr handle. The companion builds one from Content
 * or decodes it from bytes, and encodeBytes turns it back into bytes.
 */
package com.taldavex.selfsdk.kmp.event

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.message.Content

class AnonymousMessage(
    var ptr: Long
) : JVMPlatform() {

    companion object {
        external fun fromContent(content: Content): AnonymousMessage
        external fun decodeBytes(anonymousMessageBytes: ByteArray): AnonymousMessage
    }

    external fun id(): ByteArray
    external fun content(): Content
    external fun encodeQR(encoding: QrEncoding): ByteArray
    external fun encodeBytes(): ByteArray
    external fun flags(): FlagSet
    external fun setFlags(flags: FlagSet)

    private external fun destroy()
    /**
     * Runs the native destroy once the garbage collector finalizes this object.
     */
    protected fun finalize() {
        this.destroy()
    }
}
