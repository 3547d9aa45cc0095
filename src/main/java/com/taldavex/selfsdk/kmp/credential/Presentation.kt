/*
 * Holds ptr to a native presentation; its finalizer calls the native destroy.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.JVMPlatform

class Presentation(var ptr: Long) : JVMPlatform() {
    private external fun destroy(): Unit

    protected fun finalize(): Unit {
        destroy()
    }
}
