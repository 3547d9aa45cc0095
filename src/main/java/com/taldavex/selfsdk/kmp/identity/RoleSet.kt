/*
 * Holds roles in a plain array that allows duplicates; has scans it linearly and get returns a
 * copy.
 */
package com.taldavex.selfsdk.kmp.identity

class RoleSet(
    vararg roles: Role
) {
    var roleset = roles

    fun has(role: Role): Boolean {
        return this.roleset.any { it == role }
    }

    fun get(): Array<Role> {
        return this.roleset.map { it }.toTypedArray()
    }
}
