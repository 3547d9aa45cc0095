package com.taldavex.selfsdk.kmp.token

// ptr holds the handle of the native token object
class Token(private var ptr: Long) {

    private external fun destroy()

    /**
     * Frees the native token only when the garbage collector reclaims this wrapper.
     */
    protected fun finalize() {
        destroy()
    }
}
