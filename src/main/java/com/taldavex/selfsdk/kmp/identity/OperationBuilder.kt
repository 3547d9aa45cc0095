/*
 * Builds an identity Operation through chained native calls. Each setter and each grant, modify,
 * revoke, recover and deactivate step returns an OperationBuilder, signWith adds a signer, and
 * finish yields the Operation. Signing keys use the signing PublicKey and exchange keys the
 * exchange one, while revoke, recover and deactivate take an effectiveFrom time.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class OperationBuilder(var ptr : Long? = null) : JVMPlatform() {
    /**
     * Without a handle, the native initialize creates a new builder; a supplied ptr is reused.
     */
    init {
        if (this.ptr == null) {
            this.ptr = initialize()
        }
    }

    companion object {
        external private fun initialize(): Long
    }

    /**
     * identifier, sequence, timestamp and previousHash set the operation's address, sequence
     * number, timestamp and previous hash.
     */
    external fun identifier(address: PublicKey): OperationBuilder
    external fun sequence(sequence: Long): OperationBuilder
    external fun timestamp(timestamp: Long): OperationBuilder
    external fun previousHash(previousHashBytes: ByteArray): OperationBuilder
    external fun grantEmbeddedSigning(address: PublicKey, roles: RoleSet): OperationBuilder
    external fun grantEmbeddedExchange(address: com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey, roles: RoleSet): OperationBuilder
    external fun grantReferenced(method: Method, controller: PublicKey, key: PublicKey, roles: RoleSet): OperationBuilder
    external fun modifySigning(key: PublicKey, roles: RoleSet): OperationBuilder
    external fun modifyExchange(key: com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey, roles: RoleSet): OperationBuilder
    external fun revokeSigning(key: PublicKey, effectiveFrom: Long): OperationBuilder
    external fun revokeExchange(key: com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey, effectiveFrom: Long): OperationBuilder
    external fun recover(effectiveFrom: Long): OperationBuilder
    external fun deactivate(effectiveFrom: Long): OperationBuilder
    external fun signWith(signer: PublicKey): OperationBuilder
    external fun finish(): Operation

    private external fun destroy()
    protected fun finalize() {
        this.destroy()
    }
}
