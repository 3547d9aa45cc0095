/*
 * Covers account services beyond messaging. JUnit builds a new instance per test method, so each
 * test gets two fresh Peers. The tests cover push tokens that carry notifications, and backing up
 * an encryption key behind a presentation and face image, then restoring it. They also read
 * passport zones from text. Outcomes are checked by status name or SelfError message.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.AEAD
import com.taldavex.selfsdk.kmp.error.SelfError
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.message.ChatBuilder
import com.taldavex.selfsdk.kmp.platform.Attestation
import com.taldavex.selfsdk.kmp.platform.Push
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.File

class ServicesTest {
    private val alice = Peer()
    private val bob = Peer()

    @Test
    fun pushTokensCarryNotifications() {
        val kx = bob.account.keychainExchangeCreate()
        // The token ties bob's inbox to exchange key kx; issuing it for alice's inbox fails
        // because that key is not in bob's keychain.
        val token = bob.account.tokenIssuePush(bob.inbox, kx, Push.fcm(bob.inbox, "fcm-credential"), false)
        assertEquals("keychain key not found", assertThrows(SelfError::class.java) {
            bob.account.tokenIssuePush(alice.inbox, kx, Push.apns(bob.inbox, "apns"), true) }.message)
        val summary = ChatBuilder().message("ping").finish().summary()
        // Until alice stores bob's token, a notification to bob finds no value.
        alice.account.notificationSend(bob.inbox, summary) { assertEquals("STATUS_VALUE_NOT_FOUND", it.name()) }
        alice.account.tokenStore(bob.inbox, alice.inbox, bob.inbox, token)
        alice.account.notificationSend(bob.inbox, summary) { assertTrue(it.success()) }
        // The sent notification appears as a file under bob's storage; single() needs exactly one
        // file, matching the one successful send.
        val payload = File(bob.storage, "notifications").listFiles()!!.single().readText()
        val n = bob.account.notificationReceive(kx, payload)
        assertEquals(bob.inbox.encodeHex(), n.toAddress().encodeHex())
        assertEquals(alice.inbox.encodeHex(), n.fromAddress().encodeHex())
        assertArrayEquals(summary.id(), n.contentSummary().id())
        // A payload that is not a notification, or the wrong exchange key, must throw.
        assertThrows(SelfError::class.java) { bob.account.notificationReceive(kx, "nonsense") }
        assertThrows(SelfError::class.java) { bob.account.notificationReceive(bob.account.keychainExchangeCreate(), payload) }
        // Sending to an address with no stored token fails.
        alice.account.notificationSend(Peer().account.keychainSigningCreate(), summary) { assertFalse(it.success()) }
    }

    @Test
    fun backsUpAndRestoresKeys() {
        val file = File.createTempFile("backup", ".txt").apply { writeText("secret") }
        val key = AEAD.encryptFile(file.path, file.path + ".enc")
        val vp = alice.presentation()
        alice.account.backupKeyCreate(vp, key, object : StatusCallback { override fun onCompletion(status: SelfStatus) = assertTrue(status.success()) })
        val face = BinaryObject.create("image/jpeg", byteArrayOf(1, 2, 3))
        val hashes = mutableListOf<ByteArray>()
        // Restores with the given image and presentation, records each integrity request hash,
        // answers with a device check attestation, and returns the status name and key; success
        // must bring one credential and failure none.
        fun restore(restoreImage: BinaryObject, presentation: VerifiablePresentation = vp): Pair<String, ByteArray> {
            var result: Pair<String, ByteArray>? = null
            Account.backupKeyRestore("rpc", "object", presentation, face, restoreImage, { hashes.add(it.requestHash())
                Attestation.deviceCheck(alice.inbox, byteArrayOf(9)) }) { s, k, vcs ->
                result = s.name() to k
                assertEquals(if (s.success()) 1 else 0, vcs.size)
            }
            return result!!
        }
        // An image with the same bytes as the backed-up face succeeds, and the restored key
        // decrypts the file encrypted before the backup.
        val (status, restored) = restore(BinaryObject.create("image/jpeg", byteArrayOf(1, 2, 3)))
        assertEquals("STATUS_OK", status)
        assertEquals(32, hashes[0].size)
        AEAD.decryptFile(file.path + ".enc", file.path + ".out", restored)
        assertEquals("secret", File(file.path + ".out").readText())
        // A different image fails the liveness check, bob's presentation finds no backup, and an
        // unsigned copy has no signer.
        assertEquals("STATUS_CREDENTIAL_LIVENESS_REQUIREMENTS_NOT_MET", restore(BinaryObject.create("image/jpeg", byteArrayOf(4))).first)
        assertEquals("STATUS_RPC_NOT_FOUND", restore(face, bob.presentation()).first)
        assertEquals("STATUS_PRESENTATION_SIGNER_MISSING", restore(face, unsigned(vp)).first)
    }

    @Test
    fun scansPassportZones() {
        val zone = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10"
        var values: Map<String, String>? = null
        // The scanned text is an OCR header line followed by the two zone lines.
        alice.account.documentScan(alice.inbox, BinaryObject.create("text/plain", "OCR\n$zone\n".toByteArray()), object : DocumentScanCallback {
            override fun onCompletion(status: SelfStatus, documentType: String?, documentValues: Map<String, String>?) {
                assertEquals("passport", documentType)
                values = documentValues
            }
        })
        assertEquals(mapOf("documentNumber" to "L898902C3", "surname" to "ERIKSSON", "givenNames" to "ANNA MARIA",
            "nationality" to "UTO", "issuingCountry" to "UTO", "dateOfBirth" to "740812", "sex" to "F", "expiryDate" to "120415"), values)
        // Changing the digit after the nine-character document number, or giving no zone at all,
        // gives OBJECT_DATA_INVALID; type ?: found is null only when both are null.
        for (bad in listOf(zone.replace("L898902C36", "L898902C37"), "no zone here"))
            alice.account.documentScan(BinaryObject.create("text/plain", bad.toByteArray())) { s, type, found ->
                assertEquals("STATUS_OBJECT_DATA_INVALID", s.name())
                assertNull(type ?: found)
            }
    }
}
