/*
 * Declares one native byte-array function on the companion, callable without an instance.
 */
package com.taldavex.selfsdk.kmp.crypto

import com.taldavex.selfsdk.kmp.JVMPlatform

class Hash: JVMPlatform() {
    companion object {
        external fun sha3(source: ByteArray): ByteArray
    }
}
