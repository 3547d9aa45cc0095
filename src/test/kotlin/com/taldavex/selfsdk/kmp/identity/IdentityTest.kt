/*
 * Tests identity documents built as chains of signed operations. It covers building, hashing and
 * decoding operations, and collecting signatures from several accounts. It also covers executing
 * operations, resolving the document they produce, and the statuses execute reports for bad
 * chains. Each instance gets a Peer whose keychain key doc is both the document identifier and its
 * first signer. t0 is the base time that later operations offset.
 */
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.account.*
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.error.SelfError
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class IdentityTest {
    private val all = RoleSet(Role.VERIFICATION, Role.ASSERTION)
    private val peer = Peer()
    private val a = peer.account
    private val doc = a.keychainSigningCreate()
    private val t0 = 1_000_000L

    /**
     * Builds the first operation of doc's document at t0, granting doc both roles; a signer other
     * than doc gives SIGNER_UNKNOWN below.
     */
    private fun first(signer: PublicKey = doc) = Document().create().identifier(doc).timestamp(t0)
        .grantEmbeddedSigning(doc, all).signWith(signer)

    /**
     * Returns the status name; result!! throws unless the callback ran before identityExecute
     * returns.
     */
    private fun execute(op: Operation, account: Account = a): String {
        var result: SelfStatus? = null
        account.identityExecute(op, object : StatusCallback { override fun onCompletion(status: SelfStatus) { result = status } })
        return result!!.name()
    }

    /**
     * A document must arrive exactly when the status is success.
     */
    private fun resolve(): Document? {
        var result: Document? = null
        a.identityResolve(doc, object : IdentityResolveCallback {
            override fun onCompletion(status: SelfStatus, document: Document?) { assertEquals(document != null, status.success()); result = document }
        })
        return result
    }

    @Test
    fun buildsOperationsThatRoundTrip() {
        val other = a.keychainSigningCreate()
        val kx = a.keychainExchangeCreate()
        // Uses every action kind once; actions come back in insertion order, grants first and
        // deactivate last, nine in all.
        val op = OperationBuilder().identifier(doc).sequence(3).timestamp(t0).previousHash(ByteArray(32))
            .grantEmbeddedSigning(doc, all).grantEmbeddedExchange(kx, RoleSet(Role.KEY_AGREEMENT))
            .grantReferenced(Method.AURE, other, other, RoleSet(Role.DELEGATION)).modifySigning(doc, RoleSet(Role.ASSERTION))
            .modifyExchange(kx, RoleSet(Role.MESSAGING)).revokeSigning(other, t0 + 1).revokeExchange(kx, t0 + 2)
            .recover(t0 + 3).deactivate(t0 + 4).signWith(doc).finish()
        assertEquals(3, op.sequence())
        // The operation hash is SHA3 of its encoding.
        assertArrayEquals(Hash.sha3(op.encodeBytes()), op.hash())
        val actions = op.actions()
        assertEquals(listOf(Action.GRANT, Action.GRANT, Action.GRANT, Action.MODIFY, Action.MODIFY, Action.REVOKE,
            Action.REVOKE, Action.RECOVER, Action.DEACTIVATE), actions.map { it.action() })
        assertEquals(kx.encodeHex(), (actions[1].description() as Embedded).address().encodeHex())
        val ref = actions[2].description() as Reference
        assertEquals(Method.AURE, ref.method())
        assertEquals(other.encodeHex(), ref.controller()!!.encodeHex())
        assertEquals(listOf(Role.VERIFICATION, Role.ASSERTION), actions[0].roles()!!.get().toList())
        assertNull(actions[0].from())
        // Grants have no from time; revokeExchange's time t0 + 2 becomes its from, and the recover
        // action at index 7 has no description.
        assertEquals(t0 + 2, actions[6].from())
        assertNull(actions[7].description())
        val back = Operation.decodeBytes(doc, op.encodeBytes())
        assertArrayEquals(op.hash(), back.hash())
        // Decoding needs the right identifier: another key, or bytes that are not an operation,
        // throw.
        assertThrows(SelfError::class.java) { Operation.decodeBytes(other, op.encodeBytes()) }
        assertThrows(SelfError::class.java) { Operation.decodeBytes(doc, "garbage".toByteArray()) }
    }

    @Test
    fun signsWithKeychainKeysOnly() {
        val b = Peer().account
        val bKey = b.keychainSigningCreate()
        // The operation is signed first by b's key, then doc's signature is added from a; an
        // account holding neither key cannot sign.
        val op = first().signWith(bKey).finish()
        assertFalse(op.signedBy(doc))
        a.identitySign(op)
        b.identitySign(op)
        assertTrue(op.signedBy(doc) && op.signedBy(bKey))
        assertEquals("keychain key not found", assertThrows(SelfError::class.java) { Peer().account.identitySign(op) }.message)
    }

    @Test
    fun executesResolvesAndQueriesDocuments() {
        assertEquals("STATUS_OK", execute(first().finish()))
        assertEquals(listOf(doc.encodeHex()), a.identityList().map { it.encodeHex() })
        val kx = a.keychainExchangeCreate()
        val next = a.keychainSigningCreate()
        val ref = a.keychainSigningCreate()
        // Builds on the resolved document at t0 + 10: it adds exchange key kx, signing key next
        // with ASSERTION, and ref referenced under doc with both roles. It also narrows doc to
        // VERIFICATION.
        assertEquals("STATUS_OK", execute(resolve()!!.create().grantEmbeddedExchange(kx, RoleSet(Role.KEY_AGREEMENT))
            .grantEmbeddedSigning(next, RoleSet(Role.ASSERTION)).grantReferenced(Method.KEY, doc, ref, all).modifySigning(doc, RoleSet(Role.VERIFICATION))
            .timestamp(t0 + 10).signWith(doc).finish()))
        var lambda: Document? = null
        a.identityResolve(doc) { s, d -> assertTrue(s.success()); lambda = d }
        val d = lambda!!
        assertTrue(d.validAtSigning(doc, t0) && d.validAtExchange(kx, t0 + 10))
        // kx is granted at t0 + 10, so it is not valid one second earlier.
        assertFalse(d.validAtExchange(kx, t0 + 9))
        assertTrue(d.hasRolesAtSigning(next, RoleSet(Role.ASSERTION), t0 + 10))
        assertFalse(d.hasRolesAtSigning(next, all, t0 + 10))
        assertTrue(d.hasRolesAtExchange(kx, RoleSet(Role.KEY_AGREEMENT), t0 + 10))
        assertEquals(setOf(doc, next, ref).map { it.encodeHex() }.toSet(), d.signingKeys().map { it.encodeHex() }.toSet())
        // Now only ref has both roles, since doc was narrowed and next has ASSERTION only; at t0,
        // before the narrowing, doc had both.
        assertEquals(listOf(ref.encodeHex()), d.signingKeysWithRoles(all).map { it.encodeHex() })
        assertEquals(listOf(doc.encodeHex()), d.signingKeysWithRolesAt(all, t0).map { it.encodeHex() })
        val described = d.descriptionsAt(t0 + 10)
        // Embedded at t0 + 10 are doc, next and kx; ref is the single Reference, controlled by
        // doc.
        assertEquals(3, described.filterIsInstance<Embedded>().size)
        assertEquals(doc.encodeHex(), described.filterIsInstance<Reference>().single().controller()!!.encodeHex())
        assertEquals(listOf(ref.encodeHex()), a.keychainSigningAssociatedWith(doc, all).map { it.encodeHex() })
        assertEquals(3, a.keychainSigningAssociatedTo(doc).size)

        // Recovery at t0 + 20, signed by next, ends doc's validity from that time: doc is valid at
        // t0 + 19 but not at t0 + 20.
        assertEquals("STATUS_OK", execute(resolve()!!.create().recover(t0 + 20).timestamp(t0 + 20)
            .grantEmbeddedSigning(a.keychainSigningCreate(), all).signWith(next).finish()))
        val recovered = resolve()!!
        assertTrue(recovered.validAtSigning(doc, t0 + 19))
        assertFalse(recovered.validAtSigning(doc, t0 + 20))
        // An identifier with no document gives RPC_NOT_FOUND and a null document.
        a.identityResolve(PublicKey.decodeHex("55".repeat(32))) { s, d -> assertEquals("STATUS_RPC_NOT_FOUND", s.name()); lambda = d }
        assertNull(lambda)
    }

    @Test
    fun executeRejectsInvalidOperations() {
        // Without an identifier and a timestamp, the operation is invalid.
        assertEquals("STATUS_HASHGRAPH_OPERATION_INVALID", execute(Document().create().grantEmbeddedSigning(doc, all).signWith(doc).finish()))
        // When executed from an account whose keychain lacks doc, the operation reports unsigned.
        assertEquals("STATUS_HASHGRAPH_OPERATION_UNSIGNED", execute(first().finish(), Peer().account))
        assertEquals("STATUS_HASHGRAPH_SIGNER_UNKNOWN", execute(first(a.keychainSigningCreate()).finish()))
        // The first operation cannot carry sequence 1.
        assertEquals("STATUS_HASHGRAPH_OPERATION_SEQUENCE_OUT_OF_ORDER", execute(first().sequence(1).finish()))
        assertEquals("STATUS_OK", execute(first().finish()))
        val doc1 = resolve()!!
        // Later operations must chain to the current hash, may not grant an existing key again,
        // may not revoke a key that was never granted, and must be signed by a key in the
        // document.
        assertEquals("STATUS_HASHGRAPH_INVALID_PREVIOUS_HASH", execute(doc1.create().previousHash(ByteArray(32)).signWith(doc).finish()))
        assertEquals("STATUS_HASHGRAPH_DUPLICATE_KEY", execute(doc1.create().grantEmbeddedSigning(doc, all).signWith(doc).finish()))
        val stranger = a.keychainSigningCreate()
        assertEquals("STATUS_HASHGRAPH_INVALID_REVOKE", execute(doc1.create().revokeSigning(stranger, t0).signWith(doc).finish()))
        assertEquals("STATUS_HASHGRAPH_SIGNER_UNKNOWN", execute(doc1.create().grantEmbeddedSigning(stranger, all).signWith(stranger).finish()))
        // After deactivation at t0 + 5, a further operation is refused and doc is no longer valid
        // at t0 + 5.
        assertEquals("STATUS_OK", execute(doc1.create().deactivate(t0 + 5).signWith(doc).finish()))
        assertEquals("STATUS_HASHGRAPH_DEACTIVATED", execute(resolve()!!.create().grantEmbeddedSigning(stranger, all).signWith(doc).finish()))
        assertFalse(resolve()!!.validAtSigning(doc, t0 + 5))
    }
}
