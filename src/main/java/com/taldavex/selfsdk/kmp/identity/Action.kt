/*
 * Kinds of action that ActionSummary reports for an identity operation.
 */
package com.taldavex.selfsdk.kmp.identity

enum class Action {
    GRANT,
    REVOKE,
    MODIFY,
    RECOVER,
    DEACTIVATE
}
