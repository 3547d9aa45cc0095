/*
 * Wraps a native identity document handle and answers queries against it: whether a signing or
 * exchange key is valid, or holds given roles, at a Long time; which signing keys exist or carry
 * roles; and which descriptions apply at a time. create starts an OperationBuilder.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey

class Document(
    var ptr : Long? = null
) : JVMPlatform() {
    /**
     * A null ptr means a new document, so the native initialize supplies a fresh handle; a
     * supplied ptr is kept as is.
     */
    init {
        if (this.ptr == null) {
            this.ptr = initialize()
        }
    }

    companion object {
        external private fun initialize(): Long

        /**
         * Static factory that wraps an existing handle, so the init block skips initialize.
         */
        @JvmStatic
        private fun fromPtr(ptr: Long): Document {
            return Document(ptr)
        }
    }

    external fun validAtExchange(key: PublicKey, at: Long): Boolean
    external fun validAtSigning(key: com.taldavex.selfsdk.kmp.keypair.signing.PublicKey, at: Long): Boolean
    external fun hasRolesAtExchange(key: PublicKey, roles: RoleSet, at: Long): Boolean
    external fun hasRolesAtSigning(key: com.taldavex.selfsdk.kmp.keypair.signing.PublicKey, roles: RoleSet, at: Long): Boolean
    external fun signingKeys(): Array<com.taldavex.selfsdk.kmp.keypair.signing.PublicKey>
    external fun signingKeysWithRoles(roles: RoleSet): Array<com.taldavex.selfsdk.kmp.keypair.signing.PublicKey>
    external fun signingKeysWithRolesAt(roles: RoleSet, at: Long): Array<com.taldavex.selfsdk.kmp.keypair.signing.PublicKey>
    external fun descriptionsAt(at: Long): Array<Description>
    external fun create(): OperationBuilder

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
