/*
 * Holds ptr to a native credential and offers only a finalizer that calls the native destroy.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.JVMPlatform

class Credential(var ptr: Long) : JVMPlatform() {
    private external fun destroy(): Unit

    protected fun finalize(): Unit {
        destroy()
    }
}
