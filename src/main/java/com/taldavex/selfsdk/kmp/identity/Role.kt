/*
 * Roles a key can hold, grouped into a RoleSet for grants and checks.
 */
package com.taldavex.selfsdk.kmp.identity

enum class Role {
    VERIFICATION,
    ASSERTION,
    AUTHENTICATION,
    DELEGATION,
    INVOCATION,
    KEY_AGREEMENT,
    MESSAGING,
}
