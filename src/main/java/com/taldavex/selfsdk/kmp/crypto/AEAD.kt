/*
 * Exposes two native file routines as companion members, so callers use them on the class without
 * creating an instance.
 */
package com.taldavex.selfsdk.kmp.crypto

import com.taldavex.selfsdk.kmp.JVMPlatform

class AEAD: JVMPlatform() {
    companion object {
        external fun encryptFile(source: String, destination: String): ByteArray

        external fun decryptFile(source: String, destination: String, encryptionKey: ByteArray)
    }
}
