/*
 * Tests that each message content type survives a builder-to-decoder round trip, and that account
 * object storage, upload and download behave as expected, including failures. Each test builds
 * content with a builder, checks its content type or summary, decodes it with the matching type's
 * decode, and compares fields. JUnit 5 creates a fresh instance per test, so each test gets its
 * own Peer alice, account, presentation, first credential and object. An object has a key only
 * after upload, so tests that attach or download it upload it first.
 */
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.account.*
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.error.SelfError
import com.taldavex.selfsdk.kmp.hex
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.event.*
import com.taldavex.selfsdk.kmp.identity.OperationBuilder
import com.taldavex.selfsdk.kmp.token.Token
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ContentTest {
    private val alice = Peer()
    private val a = alice.account
    private val vp = alice.presentation()
    /**
     * The first credential of alice's presentation; tests compare it by encoded bytes, not
     * identity.
     */
    private val vc = vp.credentials()[0]
    /**
     * Created locally with no key; the key appears only after objectUpload, as
     * storesUploadsAndDownloadsObjects checks.
     */
    private val obj = BinaryObject.create("text/plain", "file".toByteArray())

    /**
     * Captures the callback result in a local variable. This relies on objectDownload calling back
     * before it returns; if it did not, r would still be null and r!! would throw.
     */
    private fun download(o: BinaryObject): Pair<SelfStatus, BinaryObject?> {
        var r: Pair<SelfStatus, BinaryObject?>? = null
        a.objectDownload(o) { s, b -> r = s to b }
        return r!!
    }

    @Test
    fun storesUploadsAndDownloadsObjects() {
        // The hash is SHA3 of the plain bytes passed to create, not of any encrypted form.
        assertArrayEquals(Hash.sha3("file".toByteArray()), obj.hash())
        assertNull(obj.key())
        a.objectStore(obj)
        assertArrayEquals(obj.data(), a.objectRetrieve(obj.id()!!).data())
        // An id that was never stored makes objectRetrieve throw a SelfError with exactly this
        // message.
        assertEquals("object not found", assertThrows(SelfError::class.java) { a.objectRetrieve(ByteArray(20)) }.message)
        // After this upload the object carries a 32-byte key, checked on the next line.
        a.objectUpload(alice.inbox, obj, false, object : StatusCallback { override fun onCompletion(status: SelfStatus) = assertTrue(status.success()) })
        assertEquals(32, obj.key()!!.size)
        assertEquals("file", download(obj).second!!.data()!!.decodeToString())
        // a received copy with another id or key, as a tampered message would carry it
        val sent = AnonymousMessage.fromContent(ChatBuilder().attach(obj).finish()).encodeBytes().decodeToString()
        fun altered(from: ByteArray, to: String) = Chat.decode(AnonymousMessage.decodeBytes(
            sent.replace(hex(from), to).toByteArray()).content()).attachments()[0]!!
        // A 20-byte id becomes 40 hex characters, so "00" repeated 20 times keeps the length. The
        // changed id finds no stored object.
        assertEquals("STATUS_OBJECT_NOT_FOUND", download(altered(obj.id()!!, "00".repeat(20))).first.name())
        // The id still matches the uploaded object, but the 32-byte replacement key cannot decrypt
        // it, so download fails at AEAD decryption rather than lookup.
        assertEquals("STATUS_CRYPTO_AEAD_DECRYPT_FAILED", download(altered(obj.key()!!, "00".repeat(32))).first.name())
    }

    @Test
    fun chatAttachmentsCrossWithoutData() {
        val bob = Peer()
        val group = alice.connect(bob)
        // The upload must come before attach so the chat carries the object's key.
        a.objectUpload(obj, false) { s -> assertTrue(s.success()) }
        val chat = ChatBuilder().message("see file").attach(obj).finish()
        assertArrayEquals(obj.id(), Chat.decode(chat).attachments().single()!!.id())
        a.messageSend(group, chat)
        val got = Chat.decode(bob.last<Message>().content()).attachments().single()!!
        // Received attachments carry id, key and hash but no bytes; bob must download them with
        // his own inbox to get the data.
        assertNull(got.data())
        assertArrayEquals(obj.key(), got.key())
        assertArrayEquals(obj.hash(), got.hash())
        var data: ByteArray? = null
        // The callback sets data, and the assertion below depends on it running before
        // objectDownload returns.
        bob.account.objectDownload(bob.inbox, got, object : ObjectDownloadCallback {
            override fun onCompletion(status: SelfStatus, binaryObject: BinaryObject?) { data = binaryObject!!.data() }
        })
        assertEquals("file", data!!.decodeToString())
    }

    /**
     * Lists the summary's description type names in order, so tests can check both which entries
     * exist and their order.
     */
    private fun types(c: Content) = c.summary().descriptions().map { it!!.descriptionType().name }

    @Test
    fun introductions() {
        var token: Token? = null
        // The token comes back through the callback; token!! below assumes the callback has
        // already run.
        a.register(null) { _, t -> token = t }
        val c = IntroductionBuilder().documentAddress(alice.inbox).presentation(vp).asset(obj).token(token!!).finish()
        assertEquals(ContentType.INTRODUCTION, c.contentType())
        val i = Introduction.decode(c)
        assertEquals(alice.inbox.encodeHex(), i.documentAddress().encodeHex())
        assertArrayEquals(vp.encodeBytes(), i.presentations()!!.single().encodeBytes())
        assertArrayEquals(obj.id(), i.assets().single().id())
        assertEquals(1, i.tokens().size)
        // An introduction built without a presentation decodes presentations as null, not as an
        // empty list.
        assertNull(Introduction.decode(IntroductionBuilder().documentAddress(alice.inbox).finish()).presentations())
        // The summary has one entry for the presentation and one for the asset; the document
        // address and token add none.
        assertEquals(listOf("PRESENTATION", "ASSET"), types(c))
        assertEquals(listOf("P"), c.summary().descriptions()[0]!!.presentation()!!.toList())
        // Decoding content as the wrong type throws instead of returning a partial result.
        assertThrows(SelfError::class.java) { Chat.decode(c) }
    }

    @Test
    fun credentialMessages() {
        val c = CredentialBuilder().presentation(vp).credential(vc).asset(obj).finish()
        val m = Credential.decode(c)
        assertArrayEquals(vc.encodeBytes(), m.credentials().single()!!.encodeBytes())
        assertEquals(listOf("P"), m.presentations().single()!!.presentationType().toList())
        assertEquals("text/plain", m.assets().single()!!.mimeType())
        val d = c.summary().descriptions()
        // Entries come in the order credential, presentation, asset, so d[0] is the credential and
        // d[2] is the asset.
        assertEquals(listOf("CREDENTIAL", "PRESENTATION", "ASSET"), types(c))
        assertEquals(listOf("EmailCredential"), d[0]!!.credential()!!.toList())
        assertArrayEquals(obj.id(), d[2]!!.asset()!!.id())
    }

    @Test
    fun discovery() {
        // The key package is negotiated out of band for alice's inbox, so its fromAddress must
        // match that inbox. Expires 99 round-trips as a Long.
        val request = DiscoveryRequest.decode(DiscoveryRequestBuilder().keyPackage(a.connectionNegotiateOutOfBand(alice.inbox, 99)).expires(99).finish())
        assertEquals(alice.inbox.encodeHex(), request.keyPackage().fromAddress().encodeHex())
        assertEquals(99L, request.expires())
        // responseTo takes any id bytes; a one-byte array is enough to test the round trip.
        val c = DiscoveryResponseBuilder().responseTo(byteArrayOf(4)).status(ResponseStatus.ACCEPTED).finish()
        assertEquals(ContentType.DISCOVERY_RESPONSE, c.contentType())
        val response = DiscoveryResponse.decode(c)
        assertArrayEquals(byteArrayOf(4), response.responseTo())
        assertEquals(ResponseStatus.ACCEPTED, response.status())
        // The error message stays null when the builder never sets one.
        assertNull(response.errorMessage())
    }

    @Test
    fun signingRequestsAndResponses() {
        // A sequence-0 operation for alice's own identifier; it is compared only by its hash.
        val op = OperationBuilder().identifier(alice.inbox).sequence(0).finish()
        val payload = SigningIdentityDocumentOperation.create(alice.inbox, op)
        assertEquals(SigningPayloadType.IDENTITY_DOCUMENT_OPERATION, payload.payloadType())
        val back = SigningIdentityDocumentOperation.decode(payload)
        assertEquals(alice.inbox.encodeHex(), back.documentAddress().encodeHex())
        assertArrayEquals(op.hash(), back.operation().hash())
        val c = SigningRequestBuilder().payload(payload).requireLiveness().finish()
        assertTrue(SigningRequest.decode(c).requiresLiveness())
        // With no requireLiveness call the flag decodes as false, and with no expires call expires
        // decodes as 0.
        assertFalse(SigningRequest.decode(SigningRequestBuilder().finish()).requiresLiveness())
        assertEquals(0L, SigningRequest.decode(c).expires())
        // A signing request's summary has one description whose signature value is the payload
        // type.
        assertEquals(SigningPayloadType.IDENTITY_DOCUMENT_OPERATION, c.summary().descriptions().single()!!.signature())
        val r = SigningResponse.decode(SigningResponseBuilder().responseTo(c.id()).status(ResponseStatus.OK)
            .payload(payload, arrayOf(alice.inbox)).presentation(vp).asset(obj).finish())
        assertArrayEquals(c.id(), r.responseTo())
        assertEquals(ResponseStatus.OK, r.status())
        assertArrayEquals(op.hash(), SigningIdentityDocumentOperation.decode(r.payloads().single()).operation().hash())
        assertEquals(listOf(1, 1), listOf(r.presentations()!!.size, r.assets().size))
    }

    @Test
    fun credentialPresentationRequestsAndResponses() {
        // Operator, claim field and claim value are stored as given, and the value stays the
        // string "18".
        val p = CredentialPresentationDetailParameter.create(ComparisonOperator.GREATER_THAN, "age", "18")
        val c = CredentialPresentationRequestBuilder().presentationType(arrayOf("P")).details(arrayOf("AgeCredential"), arrayOf(p))
            .expires(5).proof(vp).finish()
        val request = CredentialPresentationRequest.decode(c)
        assertEquals(listOf("P"), request.presentationType().toList())
        val detail = request.details().single()!!
        assertEquals(listOf("AgeCredential"), detail.credentialType().toList())
        val param = detail.parameters().single()!!
        assertEquals(listOf("GREATER_THAN", "age", "18"), listOf(param.operator().name, param.claimField(), param.claimValue()))
        assertEquals(5L, request.expires())
        assertEquals(1, request.proof().size)
        val r = CredentialPresentationResponse.decode(CredentialPresentationResponseBuilder().responseTo(c.id())
            .status(ResponseStatus.FORBIDDEN).presentation(vp).finish())
        assertEquals(ResponseStatus.FORBIDDEN, r.status())
        assertArrayEquals(vp.encodeBytes(), r.presentations().single()!!.encodeBytes())
    }

    @Test
    fun credentialVerificationRequestsAndResponses() {
        val c = CredentialVerificationRequestBuilder().credentialType(arrayOf("PassportCredential")).proof(vp).evidence("photo", obj)
            .parameters("s", "x").parameters("l", 5L).parameters("i", 6).parameters("d", 1.5).parameters("b", true)
            .expires(7).integrityCheck().finish()
        val request = CredentialVerificationRequest.decode(c)
        assertEquals(listOf("PassportCredential"), request.credentialType().toList())
        assertEquals("photo", request.evidence().single()!!.evidenceType())
        assertArrayEquals(obj.data(), request.evidence().single()!!.binaryObject().data())
        // Parameters keep their insertion order and their Kotlin types: String, Long, Int, Double
        // and Boolean come back unchanged.
        assertEquals(listOf<Any>("x", 5L, 6, 1.5, true), request.parameters().map { it!!.value() })
        assertEquals(7L, request.expires())
        assertEquals("message unsupported parameter type",
            assertThrows(SelfError::class.java) { CredentialVerificationRequestBuilder().parameters("x", listOf(1)) }.message)
        val r = CredentialVerificationResponse.decode(CredentialVerificationResponseBuilder().responseTo(c.id())
            .status(ResponseStatus.OK).credential(vc).finish())
        assertArrayEquals(vc.encodeBytes(), r.credentials().single().encodeBytes())
    }

    @Test
    fun anonymousMessagesAndQrCodes() {
        val m = AnonymousMessage.fromContent(ChatBuilder().message("scan me").finish())
        // Flags set after fromContent are kept through encoding and decoding.
        m.setFlags(FlagSet(Flag.TARGET_SANDBOX))
        val back = AnonymousMessage.decodeBytes(m.encodeBytes())
        assertTrue(back.flags().has(Flag.TARGET_SANDBOX))
        assertEquals("scan me", Chat.decode(back.content()).message())
        // Bytes that are not an encoded anonymous message make decodeBytes throw SelfError.
        assertThrows(SelfError::class.java) { AnonymousMessage.decodeBytes("x".toByteArray()) }
        // SVG output is markup text starting with the svg tag, while UNICODE output draws modules
        // with the full block character.
        assertTrue(m.encodeQR(QrEncoding.SVG).decodeToString().startsWith("<svg"))
        assertTrue(m.encodeQR(QrEncoding.UNICODE).decodeToString().contains("\u2588"))
    }
}
