/*
 * Exercises Account against the develop target through Peer. Peer configures an account, opens one
 * inbox and appends every callback event to a single list in arrival order, so tests read outcomes
 * with last<T>(). The tests cover the configure and destroy lifecycle, keychain key creation, and
 * registration with an integrity attestation. They also cover opening and closing inboxes, the
 * negotiate, establish and accept handshake, and sending to groups and inboxes with
 * acknowledgements and late errors. Chat and receipt encoding are checked too. Values captured in
 * callbacks are read right after each call returns, so assertions rely on completion callbacks
 * having run by then.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.credential.*
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.error.*
import com.taldavex.selfsdk.kmp.event.*
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.*
import com.taldavex.selfsdk.kmp.platform.Attestation
import com.taldavex.selfsdk.kmp.token.Token
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files

/**
 * Turns the numeric code into its SelfStatusName entry name, so assertions compare text such as
 * STATUS_OK instead of numbers.
 */
fun SelfStatus.name() = SelfStatusName.getName(code())

/** A configured account with one open inbox that records the events it receives. */
class Peer(onIntegrity: ((Integrity) -> Attestation)? = null) : ConfigureCallbacks {
    val account = Account()
    val storage = Files.createTempDirectory("peer").toFile()
    // Holds mixed types: the string connect, SelfStatus disconnect reasons, Reference
    // acknowledgements, Reference-to-SelfStatus pairs for errors, and the event objects; last<T>()
    // picks the newest of one type.
    val events = mutableListOf<Any>()
    var disconnects = 0
    val inbox: PublicKey

    init {
        val t = Target.DEVELOP
        // The lambda overload is used only when an integrity handler is given; both branches route
        // to the same handler methods, so events are recorded the same way either way.
        val status = if (onIntegrity == null) {
            account.configure(storage.path, ByteArray(32), t.rpcEndpoint(), t.objectEndpoint(), t.messageEndpoint(), LogLevel.INFO, this)
        } else {
            account.configure(storage.path, ByteArray(32), t.rpcEndpoint(), t.objectEndpoint(), t.messageEndpoint(), LogLevel.INFO,
                { onConnect() }, ::onDisconnect, ::onAcknowledgement, ::onError, ::onCommit, ::onKeyPackage,
                ::onMessage, ::onProposal, ::onWelcome, onIntegrity)
        }
        assertTrue(status.success())
        // inbox is a val, so the address passes through a local first; opened!! throws if the
        // callback has not run by the time inboxOpen returns.
        var opened: PublicKey? = null
        account.inboxOpen(0) { s, a -> assertTrue(s.success()); opened = a }
        inbox = opened!!
    }

    inline fun <reified T> last(): T = events.filterIsInstance<T>().last()

    override fun onConnect() { events.add("connect") }
    // Counting calls lets a test check that destroying twice disconnects once; a null reason
    // throws here.
    override fun onDisconnect(reason: SelfStatus?) { disconnects++; events.add(reason!!) }
    override fun onAcknowledgement(reference: Reference) { events.add(reference) }
    override fun onError(reference: Reference, error: SelfStatus) { events.add(reference to error) }
    override fun onCommit(commit: Commit) { events.add(commit) }
    override fun onKeyPackage(keyPackage: KeyPackage) { events.add(keyPackage) }
    override fun onMessage(message: Message) { events.add(message) }
    override fun onProposal(proposal: Proposal) { events.add(proposal) }
    override fun onWelcome(welcome: Welcome) { events.add(welcome) }

    /** Negotiates, establishes and accepts a connection with [other]; returns the group. */
    fun connect(other: Peer): PublicKey {
        account.connectionNegotiate(inbox, other.inbox, 0) { s -> assertTrue(s.success()) }
        var group: PublicKey? = null
        // The newest KeyPackage on the other side is the one negotiate just delivered; the group
        // comes from the establishing side's callback, and the group reported to accept is
        // ignored.
        other.account.connectionEstablish(other.inbox, other.last<KeyPackage>().keyPackage()) { s, g -> assertTrue(s.success()); group = g }
        account.connectionAccept(inbox, last<Welcome>().welcome()) { s, g -> assertTrue(s.success()) }
        return group!!
    }

    /** A presentation by this peer's inbox of one credential about it that it issued itself. */
    fun presentation(): VerifiablePresentation {
        val me = Address.aure(inbox)
        // Subject and issuer are the same aure address, and the credential is signed by the inbox
        // key at time 1.
        val vc = account.credentialIssue(CredentialBuilder().credentialType(arrayOf("EmailCredential")).credentialSubject(me)
            .issuer(me).validFrom(1).signWith(inbox, 1).finish())
        return account.presentationIssue(PresentationBuilder().presentationType(arrayOf("P")).holder(me).credentialAdd(vc).finish())
    }
}

/** [vp] with its signatures taken out. */
fun unsigned(vp: VerifiablePresentation) =
    VerifiablePresentation.decodeBytes((vp.encodeBytes().decodeToString().substringBefore("\"sigs\"") + "\"sigs\":{}}").toByteArray())

class AccountTest {
    // Passes run a setter, then returns what the setter stored; the !! throws if run did not call
    // it before returning.
    private fun status(run: ((SelfStatus) -> Unit) -> Unit): SelfStatus {
        var result: SelfStatus? = null
        run { result = it }
        return result!!
    }

    @Test
    fun configuresOnceAndDestroysOnce() {
        val peer = Peer()
        assertEquals("connect", peer.events.first())
        val t = Target.DEVELOP
        // A second configure on the same account returns ALREADY_CONFIGURED rather than throwing.
        assertEquals("STATUS_ACCOUNT_ALREADY_CONFIGURED", peer.account.configure(peer.storage.path, ByteArray(32),
            t.rpcEndpoint(), t.objectEndpoint(), t.messageEndpoint(), LogLevel.DEBUG, peer).name())
        // Without configure, a synchronous call throws SelfError, while a call with a callback
        // reports the status through that callback.
        assertEquals("account not configured", assertThrows(SelfError::class.java) { Account().keychainSigningCreate() }.message)
        var late: SelfStatus? = null
        Account().inboxOpen(0) { s, _ -> late = s }
        assertEquals("STATUS_ACCOUNT_NOT_CONFIGURED", late!!.name())

        val other = Peer()
        // Destroying twice must give exactly one disconnect, with reason WEBSOCKET_CLOSED, and
        // afterwards the destroyed inbox can no longer be sent to.
        peer.account.destroyAccount()
        peer.account.destroyAccount()
        assertEquals(1, peer.disconnects)
        assertEquals("STATUS_WEBSOCKET_CLOSED", peer.last<SelfStatus>().name())
        assertFalse(other.account.messageSend(peer.inbox, ChatBuilder().message("hi").finish()).success())
    }

    @Test
    fun keychainMakesNewKeys() {
        val a = Peer().account
        assertNotEquals(a.keychainSigningCreate().encodeHex(), a.keychainSigningCreate().encodeHex())
        assertNotEquals(a.keychainExchangeCreate().encodeHex(), a.keychainExchangeCreate().encodeHex())
    }

    @Test
    fun registersKeychainAddressesAfterIntegrity() {
        val hashes = mutableListOf<ByteArray>()
        val peer = Peer { integrity ->
            hashes.add(integrity.requestHash())
            Attestation.playIntegrity(PublicKey.decodeHex("11".repeat(32)), byteArrayOf(1, 2))
        }
        var token: Token? = null
        peer.account.register(null) { s, t -> assertTrue(s.success()); token = t }
        assertNotNull(token)
        // single() requires exactly one integrity request during registration, carrying a 32-byte
        // request hash.
        assertEquals(32, hashes.single().size)
        var failed: SelfStatus? = null
        // The key made of repeated 0x11 bytes was never created in this keychain, so registering
        // with it fails; a Peer without an integrity handler still registers.
        peer.account.register(PublicKey.decodeHex("11".repeat(32))) { s, _ -> failed = s }
        assertEquals("STATUS_KEYCHAIN_KEY_NOT_FOUND", failed!!.name())
        Peer().account.register(null) { s, _ -> assertTrue(s.success()) }
    }

    @Test
    fun opensAndClosesInboxes() {
        val peer = Peer()
        val a = peer.account
        var opened: PublicKey? = null
        a.inboxOpen(0, object : InboxOpenCallback {
            override fun onCompletion(status: SelfStatus, address: PublicKey) { assertTrue(status.success()); opened = address }
        })
        fun close(k: PublicKey = opened!!) = status { done -> a.inboxClose(k, object : StatusCallback {
            override fun onCompletion(status: SelfStatus) = done(status)
        }) }
        assertTrue(close().success())
        assertFalse(close().success())
        close(peer.inbox)
        // Both of this account's inboxes are now closed, which is the case where
        // MESSAGE_SENDER_MISSING is returned.
        assertEquals("STATUS_MESSAGE_SENDER_MISSING", a.messageSend(Peer().inbox, ChatBuilder().finish()).name())
    }

    @Test
    fun connectsIntoGroups() {
        val a = Peer()
        val b = Peer()
        assertTrue(status { done -> a.account.connectionNegotiate(a.inbox, b.inbox, 0, object : StatusCallback {
            override fun onCompletion(status: SelfStatus) = done(status)
        }) }.success())
        val kp = b.last<KeyPackage>()
        // The key package travels from the negotiating inbox a to b.
        assertEquals(a.inbox.encodeHex(), kp.fromAddress().encodeHex())
        assertEquals(b.inbox.encodeHex(), kp.toAddress().encodeHex())
        val groups = mutableListOf<PublicKey>()
        val collect = object : ConnectionCallback {
            override fun onCompletion(status: SelfStatus, address: PublicKey) { assertTrue(status.success()); groups.add(address) }
        }
        b.account.connectionEstablish(b.inbox, kp.keyPackage(), collect)
        val welcome = a.last<Welcome>()
        assertEquals(b.inbox.encodeHex(), welcome.fromAddress().encodeHex())
        assertEquals(a.inbox.encodeHex(), welcome.toAddress().encodeHex())
        a.account.connectionAccept(a.inbox, welcome.welcome(), collect)
        val g = groups[0].encodeHex()
        // Establish and accept both report the same group address.
        assertEquals(g, groups[1].encodeHex())
        // Accepting produces a Proposal and then a Commit on b, in that order, as b's two newest
        // events.
        assertEquals(listOf(Proposal::class, Commit::class), b.events.takeLast(2).map { it::class })
        assertEquals(g, b.last<Commit>().toAddress().encodeHex())
        assertEquals(a.inbox.encodeHex(), a.account.groupMemberAs(groups[0]).encodeHex())
        assertEquals(g, a.account.groupWith(b.inbox)!!.encodeHex())
        // groupWith returns null for an inbox this account shares no group with.
        assertNull(a.account.groupWith(Peer().inbox))

        val c = Peer()
        // The out-of-band variant returns the key package instead of delivering it, so c can
        // establish directly; a still receives c's welcome.
        c.account.connectionEstablish(c.inbox, a.account.connectionNegotiateOutOfBand(a.inbox, 0)) { s, _ -> assertTrue(s.success()) }
        assertEquals(c.inbox.encodeHex(), a.last<Welcome>().fromAddress().encodeHex())
        // Negotiating toward an inbox that was never opened fails; done is passed straight in as
        // the callback.
        assertFalse(status { done -> a.account.connectionNegotiate(a.inbox, PublicKey.decodeHex("33".repeat(32)), 0, done) }.success())
    }

    @Test
    fun sendsMessagesToGroupsAndInboxes() {
        val a = Peer()
        val b = Peer()
        val group = a.connect(b)
        val chat = ChatBuilder().message("hello 😀").finish()
        assertTrue(a.account.messageSend(group, chat).success())
        val m = b.last<Message>()
        assertArrayEquals(chat.id(), m.id())
        assertEquals(a.inbox.encodeHex(), m.fromAddress().encodeHex())
        assertEquals(group.encodeHex(), m.toAddress().encodeHex())
        assertEquals("hello 😀", Chat.decode(m.content()).message())
        assertTrue(Math.abs(m.timestamp() - System.currentTimeMillis() / 1000) <= 1)
        // The sender's acknowledgement carries the id of the chat it sent.
        assertArrayEquals(chat.id(), a.last<Reference>().id())
        assertTrue(a.account.messageSend(b.inbox, ChatBuilder().message("direct").finish()).success())
        // b's sequence numbers rise by one per received message, across both the group and the
        // direct inbox.
        assertEquals(m.sequence() + 1, b.last<Message>().sequence())

        // An unknown inbox fails at once, in the returned status.
        assertEquals("STATUS_WEBSOCKET_PROTOCOL_INBOX_UNKNOWN",
            a.account.messageSend(PublicKey.decodeHex("44".repeat(32)), chat).name())
        b.account.inboxClose(b.inbox) { }
        // After b closes its inbox, the send itself still succeeds; the INBOX_CLOSED failure
        // arrives later through onError as a pair.
        assertTrue(a.account.messageSend(group, chat).success())
        val (ref, error) = a.last<Pair<Reference, SelfStatus>>()
        assertArrayEquals(chat.id(), ref.id())
        assertEquals("STATUS_WEBSOCKET_PROTOCOL_INBOX_CLOSED", error.name())
    }

    @Test
    fun chatAndReceiptContents() {
        val chat = ChatBuilder().message("hi").reference(byteArrayOf(7)).finish()
        assertEquals(ContentType.CHAT, chat.contentType())
        assertFalse(chat.id().contentEquals(ChatBuilder().finish().id()))
        assertArrayEquals(byteArrayOf(7), Chat.decode(chat).referencing())
        assertNull(Chat.decode(ChatBuilder().message("x").finish()).referencing())
        val summary = chat.summary()
        assertArrayEquals(chat.id(), summary.id())
        assertEquals(ContentType.CHAT, summary.contentType())
        // Descriptions are nullable; the CHAT_MESSAGE description carries the text.
        val text = summary.descriptions().single { it!!.descriptionType() == ContentSummaryDescriptionType.CHAT_MESSAGE }!!
        assertEquals("hi", text.chatMessage())

        val receipt = ReceiptBuilder().read(byteArrayOf(1)).delivered(byteArrayOf(2)).delivered(byteArrayOf(3)).finish()
        assertEquals(ContentType.RECEIPT, receipt.contentType())
        assertArrayEquals(byteArrayOf(1), Receipt.decode(receipt).read().single())
        assertEquals(listOf(2, 3), Receipt.decode(receipt).delivered().map { it[0].toInt() })
        // Decoding content of another type as a chat throws.
        assertThrows(SelfError::class.java) { Chat.decode(receipt) }
    }
}
