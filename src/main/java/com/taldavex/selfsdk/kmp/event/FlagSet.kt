/*
 * Holds SDK flags in a plain array, where has scans linearly and get returns a copy.
 */
package com.taldavex.selfsdk.kmp.event

/**
 *
 * Controls specific behaviour of the SDK
 */
class FlagSet(
    vararg flags: Flag
) {
    var flagset = flags

    fun has(flag: Flag): Boolean {
        return this.flagset.any { it == flag }
    }

    fun get(): Array<Flag> {
        return this.flagset.map { it }.toTypedArray()
    }
}
