/*
 * Operators for claim conditions in CredentialPresentationDetailParameter; value returns each
 * constant's name.
 */
package com.taldavex.selfsdk.kmp.message

enum class ComparisonOperator {
    EQUALS,
    NOT_EQUALS,
    GREATER_THAN,
    GREATER_THAN_OR_EQUALS,
    LESS_THAN,
    LESS_THAN_OR_EQUALS;

     val value: String
        get() { return name }

}
