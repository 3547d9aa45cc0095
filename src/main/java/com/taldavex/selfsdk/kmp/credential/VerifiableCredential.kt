/*
 * Wraps a native verifiable credential that decodeBytes builds from bytes and encodeBytes turns
 * back into bytes. The accessors for type, subject, issuer, signer and timestamps are JNI calls.
 * Claims come either one at a time as strings or all at once as native JSON bytes that are parsed
 * here.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.JVMPlatform

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class VerifiableCredential(var ptr: Long) : JVMPlatform() {
    /**
     * The returned map is a JsonObject, so its values are JsonElement instances rather than plain
     * Kotlin values; non-object or malformed JSON makes decodeFromString throw.
     */
    fun credentialSubjectClaims(): Map<String, Any> {
        return Json.decodeFromString<JsonObject>(credentialSubjectClaimsJSON().decodeToString())
    }

    external fun credentialType(): Array<String>
    external fun credentialSubject(): Address
    external fun issuer(): Address
    external fun signer(): Address
    external fun validFrom(): Long
    external fun validUntil(): Long
    external fun created(): Long

    companion object {
        external fun decodeBytes(verifiableCredentialBytes: ByteArray): VerifiableCredential
    }

    external fun validate(): Unit
    external fun encodeBytes(): ByteArray
    external fun credentialSubjectClaim(claimKey: String): String?
    private external fun credentialSubjectClaimsJSON(): ByteArray

    private external fun destroy(): Unit

    protected fun finalize(): Unit {
        destroy()
    }
}
