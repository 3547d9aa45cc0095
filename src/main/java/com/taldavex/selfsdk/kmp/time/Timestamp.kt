/*
 * Reads the current time from native code as a Long.
 */
package com.taldavex.selfsdk.kmp.time

import com.taldavex.selfsdk.kmp.JVMPlatform

class Timestamp : JVMPlatform() {

    companion object {
        external fun now(): Long
    }
}
