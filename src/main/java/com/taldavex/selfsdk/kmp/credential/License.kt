/*
 * Declares no members or constructor parameters, so its instances carry no state.
 */
package com.taldavex.selfsdk.kmp.credential

class License(
)
