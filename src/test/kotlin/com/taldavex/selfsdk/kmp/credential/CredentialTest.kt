/*
 * Tests verifiable credentials and presentations issued through one Peer's keychain. It covers
 * building and issuing, and encoding round trips with signatures checked against edited bytes. It
 * also covers storage and lookup, presentation signing, trusted issuer registries with
 * time-bounded authority, graph validation that filters a presentation, and exchange logs. Issuer
 * and subject are two keychain keys of the same account, wrapped as aure addresses, so that
 * account can sign everything the tests issue.
 */
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.account.*
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.error.SelfError
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CredentialTest {
    private val a = Peer().account
    private val issuerKey = a.keychainSigningCreate()
    private val issuer = Address.aure(issuerKey)
    private val subjectKey = a.keychainSigningCreate()
    private val subject = Address.aure(subjectKey)

    /**
     * Defaults to an EmailCredential that is valid from 1000, signed at 1000 and carries one email
     * claim; callers chain more fields before finish.
     */
    private fun builder(type: String = "EmailCredential", at: Long = 1000) = CredentialBuilder().credentialType(arrayOf(type))
        .credentialSubject(subject).issuer(issuer).validFrom(at).credentialSubjectClaim("email", "a@b.c").signWith(issuerKey, at)

    /**
     * Returns the SelfError message, failing the test when nothing is thrown.
     */
    private fun error(block: () -> Unit) = assertThrows(SelfError::class.java, block).message

    @Test
    fun issuesAndReadsCredentials() {
        val vc = a.credentialIssue(builder().validUntil(2000).credentialSubjectClaims(mapOf("n" to listOf(1, mapOf("x" to true)))).finish())
        assertEquals(listOf("EmailCredential"), vc.credentialType().toList())
        assertEquals(subject.toString(), vc.credentialSubject().toString())
        assertEquals(issuer.toString(), vc.issuer().toString())
        assertEquals(issuerKey.encodeHex(), vc.signer().signingKey()!!.encodeHex())
        // created matches the signing time given to signWith.
        assertEquals(listOf(1000L, 2000L, 1000L), listOf(vc.validFrom(), vc.validUntil(), vc.created()))
        assertEquals("a@b.c", vc.credentialSubjectClaim("email"))
        assertNull(vc.credentialSubjectClaim("phone"))
        val nested = vc.credentialSubjectClaims()["n"] as kotlinx.serialization.json.JsonArray
        assertEquals(JsonPrimitive(true), nested[1].jsonObject["x"])
        vc.validate()
        val back = VerifiableCredential.decodeBytes(vc.encodeBytes())
        back.validate()
        // Editing a claim inside the encoded JSON still decodes, but validate then rejects the
        // signature.
        val altered = VerifiableCredential.decodeBytes(vc.encodeBytes().decodeToString().replace("a@b.c", "x@b.c").toByteArray())
        assertEquals("credential signature invalid", error { altered.validate() })
        assertEquals("credential encoding invalid", error { VerifiableCredential.decodeBytes("{".toByteArray()) })
    }

    @Test
    fun builderAndIssueRejectIncompleteCredentials() {
        // finish checks fields in this order, so each case adds the field the previous case
        // lacked: type, subject, issuer, then validFrom.
        assertEquals("credential type missing", error { CredentialBuilder().credentialSubject(subject).finish() })
        assertEquals("credential subject missing", error { CredentialBuilder().credentialType(arrayOf("T")).finish() })
        assertEquals("credential issuer missing", error { CredentialBuilder().credentialType(arrayOf("T")).credentialSubject(subject).finish() })
        assertEquals("credential valid from missing", error {
            CredentialBuilder().credentialType(arrayOf("T")).credentialSubject(subject).issuer(issuer).finish() })
        // Another account cannot issue, because the issuer key exists only in a's keychain.
        assertEquals("keychain key not found", error { Peer().account.credentialIssue(builder().finish()) })
    }

    @Test
    fun storesAndLooksUpCredentials() {
        val email = a.credentialIssue(builder().finish())
        // Its subject is the issuer, so a bearer lookup by subjectKey finds only the email
        // credential.
        val phone = a.credentialIssue(builder("PhoneCredential").credentialSubject(issuer).finish())
        a.credentialStore(email)
        a.credentialStore(phone)
        fun types(vcs: Array<VerifiableCredential>) = vcs.map { it.credentialType()[0] }
        assertEquals(listOf("EmailCredential", "PhoneCredential"), types(a.credentialLookup()))
        assertEquals(2, a.credentialLookupByIssuer(issuerKey).size)
        assertEquals(listOf("EmailCredential"), types(a.credentialLookupByBearer(subjectKey)))
        assertEquals(listOf("PhoneCredential"), types(a.credentialLookupByCredentialType(arrayOf("PhoneCredential"))))
        // The credential hash is SHA3 of the encoded credential.
        assertEquals(listOf("PhoneCredential"), types(a.credentialLookupByCredentialHash(Hash.sha3(phone.encodeBytes()))))
    }

    @Test
    fun issuesSignsAndValidatesPresentations() {
        val vc = a.credentialIssue(builder().finish())
        // Adding the same credential twice keeps both copies.
        val vp = a.presentationIssue(PresentationBuilder().presentationType(arrayOf("P")).holder(subject).credentialAdd(vc).credentialAdd(vc).finish())
        assertEquals(listOf("P"), vp.presentationType().toList())
        assertEquals(subject.toString(), vp.holder().toString())
        assertEquals(2, vp.credentials().size)
        vp.validate()
        val back = VerifiablePresentation.decodeBytes(vp.encodeBytes())
        a.presentationSign(back)
        back.validate()
        a.presentationStore(back)
        assertEquals("keychain key not found", error { Peer().account.presentationSign(vp) })
        // Renaming the presentation type inside the encoding breaks its signature.
        val forged = vp.encodeBytes().decodeToString().replace("\"P\"", "\"Q\"").toByteArray()
        assertEquals("presentation signature invalid", error { VerifiablePresentation.decodeBytes(forged).validate() })
        assertEquals("presentation signer missing", error { unsigned(vp).validate() })
    }

    @Test
    fun registriesGrantAuthorityAndFilterTheGraph() {
        val registry = TrustedIssuerRegistry.create()
        assertTrue(TrustedIssuerRegistry.defaultCredentialTypes().isNotEmpty() && TrustedIssuerRegistry.defaultIssuerEpoch() > 0)
        assertTrue(registry.addIssuer(issuer))
        // addIssuer reports false for an issuer already present, and removeIssuer does the same
        // below.
        assertFalse(registry.addIssuer(issuer))
        // The authority timeline is: email from 500 with no end, revoked at 1500; phone from 500
        // until 900. So at 1000 email holds, at 1500 it does not, and phone has lapsed.
        registry.grantAuthority(issuer, "EmailCredential", 500, null)
        registry.grantAuthority(issuer, "PhoneCredential", 500, 900)
        registry.revokeAuthority(issuer, "EmailCredential", 1500)
        assertTrue(registry.authorityAt(issuer, "EmailCredential", 1000))
        assertFalse(registry.authorityAt(issuer, "EmailCredential", 1500))
        assertFalse(registry.authorityAt(issuer, "PhoneCredential", 1000))
        assertEquals(setOf("EmailCredential", "PhoneCredential"), registry.authorityFor(issuer).toSet())

        val good = a.credentialIssue(builder().finish())
        // Only good is valid: late starts at 1600, after the 1500 revocation, and phone falls
        // outside its 500 to 900 window; the unsigned copy adds nothing.
        val late = a.credentialIssue(builder(at = 1600).finish())
        val phone = a.credentialIssue(builder("PhoneCredential").finish())
        val vp = a.presentationIssue(PresentationBuilder().presentationType(arrayOf("P")).holder(subject)
            .credentialAdd(good).credentialAdd(late).credentialAdd(phone).finish())
        var valid: Array<VerifiableCredential>? = null
        a.credentialGraphValidFor(subject, registry, arrayOf(vp, unsigned(vp))) { s, vcs -> assertTrue(s.success()); valid = vcs }
        assertArrayEquals(good.encodeBytes(), valid!!.single().encodeBytes())
        // Every credential names subject, so none is valid for issuer.
        a.credentialGraphValidFor(issuer, registry, arrayOf(vp)) { _, vcs -> assertEquals(0, vcs.size) }
        assertTrue(registry.removeIssuer(issuer))
        assertFalse(registry.removeIssuer(issuer))
    }

    @Test
    fun tracksCredentialExchanges() {
        val email = a.credentialIssue(builder().finish())
        val phone = a.credentialIssue(builder("PhoneCredential").finish())
        val bob = a.keychainSigningCreate()
        // The log keeps tracking order, so index 0 is the licensed email exchange.
        a.credentialExchangeTrack(bob, email, License())
        a.credentialExchangeTrack(issuerKey, phone, null)
        val log = a.credentialExchangeLog()
        assertEquals(2, log.size)
        assertNotNull(log[0].underLicense())
        assertNull(log[1].underLicense())
        assertEquals(bob.encodeHex(), a.credentialExchangeLogWithAddress(bob).single().withAddress().encodeHex())
        val byCredential = a.credentialExchangeLogCredential(phone).single()
        assertArrayEquals(Hash.sha3(phone.encodeBytes()), byCredential.credentialHash())
        assertTrue(Math.abs(byCredential.sharedAt() - System.currentTimeMillis() / 1000) <= 1)
        assertEquals("EmailCredential", a.credentialSharedWithAddress(bob).single().credentialType()[0])
        // Only email was shared with bob, so filtering for phone gives none.
        assertEquals(0, a.credentialSharedWithAddressByCredentialType(bob, arrayOf("PhoneCredential")).size)
    }
}
