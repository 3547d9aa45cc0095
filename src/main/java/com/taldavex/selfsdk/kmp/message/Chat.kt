/*
 * Read-only view of a chat message. decode turns a Content into a Chat backed by native memory at
 * ptr, and its getters return the text, a nullable reference and attachments.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject

class Chat internal constructor(var ptr: Long): JVMPlatform() {
    external fun message(): String
    external fun referencing(): ByteArray?
    external fun attachments(): Array<BinaryObject?>
    private external fun destroy()
    
    companion object {
        external fun decode(content: Content): Chat
    }

    protected fun finalize() {
        destroy()
    }
}
