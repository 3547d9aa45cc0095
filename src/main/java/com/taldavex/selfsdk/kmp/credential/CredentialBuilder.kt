/*
 * Builds a credential through a native builder whose handle, ptr, is created by initialize when
 * the object is constructed. Setters run natively and return a builder for chaining, and finish
 * yields a Credential. Claims given as a Kotlin map are first converted into a kotlinx JSON
 * object, serialised to UTF-8 bytes and passed to the native side. finalize calls destroy when the
 * builder is collected.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CredentialBuilder(
) : JVMPlatform() {
    var ptr: Long = initialize()
    companion object {
        private external fun initialize(): Long
    }

    /**
     * Returns this rather than the native call's result. Example: mapOf("age" to 30, "tags" to
     * listOf("a", null)) is sent as {"age":30,"tags":["a",null]}.
     */
    fun credentialSubjectClaims(claims: Map<String, Any>): CredentialBuilder {
        credentialSubjectClaimsJSON(Json.encodeToString(toJsonObject(claims)).encodeToByteArray())
        return this
    }

    external fun credentialType(credentialType: Array<String>): CredentialBuilder
    external fun credentialSubject(subject: Address): CredentialBuilder
    external fun credentialSubjectClaim(claimKey: String, claimValue: String): CredentialBuilder
    external fun issuer(issuer: Address): CredentialBuilder
    external fun validFrom(timestamp: Long): CredentialBuilder
    external fun validUntil(timestamp: Long): CredentialBuilder
    external fun signWith(signer: PublicKey, issuedAt: Long): CredentialBuilder
    external fun finish(): Credential
    private external fun credentialSubjectClaimsJSON(claims: ByteArray): CredentialBuilder

    private external fun destroy(): Unit

    protected fun finalize(): Unit {
        destroy()
    }

    private fun toJsonArray(values: Array<*>): JsonArray = JsonArray(values.map { toJsonElement(it) })

    private fun toJsonArray(values: List<*>): JsonArray = JsonArray(values.map { toJsonElement(it) })

    // Entries whose key is not a String are skipped
    private fun toJsonObject(source: Map<*, *>): JsonObject = JsonObject(mutableMapOf<String, JsonElement>().apply {
        source.forEach {
            if (it.key is String) {
                put(it.key as String, toJsonElement(it.value))
            }
        }
    })

    /**
     * null is checked first. JsonObject and JsonArray match the Map and List branches and are
     * rebuilt, so only JsonPrimitive reaches the JsonElement case. Primitive arrays such as
     * IntArray are not Array<*>, so they become JsonNull like any other unlisted type.
     */
    private fun toJsonElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Array<*> -> toJsonArray(value)
        is List<*> -> toJsonArray(value)
        is Map<*, *> -> toJsonObject(value)
        is JsonElement -> value
        else -> JsonNull
    }
}
