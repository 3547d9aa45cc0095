/*
 * Wraps a native registry of issuers and the credential types they may issue. Companion factories
 * return a production, sandbox or new registry and expose the default credential types and an
 * issuer epoch. Instance methods add or remove issuers, grant or revoke authority per credential
 * type with timestamps, check authority at a given time or list an issuer's types, all through
 * JNI.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.JVMPlatform

class TrustedIssuerRegistry(var ptr: Long) : JVMPlatform() {
    companion object {
        external fun production(): TrustedIssuerRegistry
        external fun sandbox(): TrustedIssuerRegistry
        external fun create(): TrustedIssuerRegistry

        external fun defaultCredentialTypes(): Array<String>

        external fun defaultIssuerEpoch(): Long
    }

    external fun addIssuer(issuer: Address): Boolean
    external fun removeIssuer(issuer: Address): Boolean

    external fun grantAuthority(issuer: Address, credentialType: String, granted: Long, revoked: Long?): Unit
    external fun revokeAuthority(issuer: Address, credentialType: String, revoked: Long): Unit

    external fun authorityAt(issuer: Address, credentialType: String, at: Long): Boolean
    external fun authorityFor(issuer: Address): Array<String>

    private external fun destroy(): Unit

    protected fun finalize(): Unit {
        destroy()
    }
}
