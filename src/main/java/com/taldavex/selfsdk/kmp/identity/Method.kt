/*
 * Method kinds for a referenced key, as passed to grantReferenced.
 */
package com.taldavex.selfsdk.kmp.identity

enum class Method {
    AURE,
    KEY
}
