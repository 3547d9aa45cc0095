/*
 * Kinds of ContentSummaryDescription entries; value returns the constant's name as its string
 * form.
 */
package com.taldavex.selfsdk.kmp.message

enum class ContentSummaryDescriptionType {
    CHAT_REFERENCE,
    CHAT_ATTACHMENT,
    CREDENTIAL,
    CHAT_MESSAGE,
    PRESENTATION,
    ASSET,
    SIGNATURE;

     val value: String
        get() { return name }

}
