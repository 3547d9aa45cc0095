/*
 * Declares two native companion routines; readBytes returns nothing and takes a caller-supplied
 * array.
 */
package com.taldavex.selfsdk.kmp.crypto

import com.taldavex.selfsdk.kmp.JVMPlatform

class Random: JVMPlatform() {
    companion object {
        external fun id(): ByteArray

        external fun readBytes(into: ByteArray)
    }
}
