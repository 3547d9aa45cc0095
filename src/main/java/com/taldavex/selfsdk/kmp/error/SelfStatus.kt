/*
 * Wraps a numeric status where anything below one succeeds, so 0 and -3 succeed while 1 fails.
 */
package com.taldavex.selfsdk.kmp.error

class SelfStatus(private val status: Long) {
    fun success(): Boolean {
        return status < 1;
    }

    fun code(): Long {
        return status;
    }

    external fun errorMessage(): String?
}
