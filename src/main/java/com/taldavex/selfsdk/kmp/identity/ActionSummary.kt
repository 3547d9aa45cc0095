/*
 * Summarises one action of an Operation; description, roles and from are nullable and return null
 * when absent.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.JVMPlatform

class ActionSummary(var ptr: Long) : JVMPlatform() {
    external fun action(): Action
    external fun description(): Description?
    external fun roles(): RoleSet?
    external fun from(): Long?

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
