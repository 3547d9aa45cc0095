/*
 * Open exception base carrying only a message, which subclasses can extend.
 */
package com.taldavex.selfsdk.kmp.error

open class SelfError(message: String): Exception(message)
