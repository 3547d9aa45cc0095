/*
 * Kinds of SigningPayload; the only kind declared is an identity document operation.
 */
package com.taldavex.selfsdk.kmp.message

enum class SigningPayloadType() {
    IDENTITY_DOCUMENT_OPERATION,
}
