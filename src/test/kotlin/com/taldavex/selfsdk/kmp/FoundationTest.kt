/*
 * Tests platform pieces that need no account. A child JVM running the example checks library
 * loading, and the platform name is checked here. Other tests cover status codes and their
 * messages, SHA3 hashing and random bytes, file encryption with tamper detection, and Unix-second
 * timestamps. The rest cover signing and exchange public key encodings, and forming and parsing
 * DID addresses. Failures are expected as SelfError, often with an exact message.
 */
package com.taldavex.selfsdk.kmp

import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.crypto.*
import com.taldavex.selfsdk.kmp.error.*
import com.taldavex.selfsdk.kmp.identity.Method
import com.taldavex.selfsdk.kmp.time.Timestamp
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.*
import com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey as KxPublicKey
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey as SigningPublicKey

/**
 * Java's %x prints a Byte as its unsigned value, so each byte gives exactly two lowercase digits
 * and a 32-byte digest gives 64 characters.
 */
fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

class FoundationTest {
    /**
     * 32 bytes written as 64 hex digits, sixteen 0x0f then sixteen 0xa1, used as a well-formed key
     * throughout.
     */
    private val keyHex = "0f".repeat(16) + "a1".repeat(16)

    @Test
    fun loadsTheStandInAndNamesThePlatform() {
        // a new JVM, so that its first use of a JVMPlatform class is the one that loads the library
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Running the example's main with this classpath exercises the whole connect-and-send
        // flow; merging stderr into stdout puts any failure output into the assertion messages
        // below.
        val run = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.taldavex.selfsdk.kmp.example.ExampleKt")
            .redirectErrorStream(true).start()
        val out = run.inputStream.readAllBytes().decodeToString()
        assertEquals(0, run.waitFor(), out)
        assertTrue(out.contains("jvm found self lib\n") && out.contains("bob received"), out)
        assertEquals("JVM ${System.getProperty("java.version")}", getPlatformName())
    }

    @Test
    fun statusesNameTheirEntries() {
        Hash()
        assertNull(SelfStatus(0).errorMessage())
        // The numeric code is the enum entry's ordinal, so the order of SelfStatusName entries
        // decides which code is sent; code 0 above gives no message.
        val code = SelfStatusName.STATUS_ACCOUNT_NOT_CONFIGURED.ordinal.toLong()
        assertEquals("account not configured", SelfStatus(code).errorMessage())
    }

    @Test
    fun hashesAndRandomBytes() {
        assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", hex(Hash.sha3("abc".toByteArray())))
        val a = Random.id()
        assertEquals(20, a.size)
        assertFalse(a.contentEquals(Random.id()))
        val into = ByteArray(64)
        Random.readBytes(into)
        // Only the last 16 of the 64 bytes are checked; all 16 being zero by chance has
        // probability 2^-128.
        assertTrue(into.takeLast(16).any { it != 0.toByte() })
    }

    @Test
    fun encryptsAndDecryptsFiles(@TempDir dir: File) {
        val src = File(dir, "plain").apply { writeText("some secret text") }
        val enc = File(dir, "enc").path
        val key = AEAD.encryptFile(src.path, enc)
        assertEquals(32, key.size)
        AEAD.decryptFile(enc, File(dir, "out").path, key)
        assertEquals("some secret text", File(dir, "out").readText())
        // Twenty random bytes plus twelve zeros make a wrong key of the right 32-byte length.
        assertThrows(SelfError::class.java) { AEAD.decryptFile(enc, File(dir, "x").path, Random.id() + ByteArray(12)) }
        // Adding one to byte 14 of the ciphertext must make decryption with the right key fail;
        // toByte wraps 0xff to 0x00.
        File(enc).writeBytes(File(enc).readBytes().also { it[14] = (it[14] + 1).toByte() })
        assertThrows(SelfError::class.java) { AEAD.decryptFile(enc, File(dir, "x").path, key) }
    }

    @Test
    fun timestampIsUnixSeconds() {
        assertTrue(Math.abs(Timestamp.now() - System.currentTimeMillis() / 1000) <= 1)
    }

    @Test
    fun publicKeysRoundTripAndRejectBadInput() {
        Hash()
        val s = SigningPublicKey.decodeHex(keyHex)
        assertEquals(keyHex, s.encodeHex())
        assertEquals(keyHex, SigningPublicKey.decodeBytes(s.encodeBytes()).encodeHex())
        assertEquals(keyHex, KxPublicKey.decodeBytes(KxPublicKey.decodeHex(keyHex).encodeBytes()).encodeHex())
        assertThrows(SelfError::class.java) { SigningPublicKey.decodeBytes(ByteArray(31)) }
        assertThrows(SelfError::class.java) { KxPublicKey.decodeHex("zz".repeat(32)) }
    }

    @Test
    fun addressesFormAndDecodeDids() {
        val k = SigningPublicKey.decodeHex(keyHex)
        val other = SigningPublicKey.decodeHex("22".repeat(32))
        assertEquals("did:aure:$keyHex", Address.aure(k).toString())
        assertNull(Address.aure(k).signingKey())
        assertEquals("did:key:$keyHex", Address.key(k).toString())
        val withKey = Address.decode(Address.aureWithKey(k, other).toString())
        assertEquals("did:aure:$keyHex:${"22".repeat(32)}", withKey.toString())
        assertEquals(Method.AURE, withKey.method())
        assertEquals(keyHex, withKey.address().encodeHex())
        assertEquals("22".repeat(32), withKey.signingKey()!!.encodeHex())
        assertEquals(Method.KEY, Address.decode("did:key:$keyHex").method())
        // Each pair gives a malformed DID and its exact message: a wrong scheme, the unsupported
        // web method, a non-hex key, and an extra key segment on did:key, which aure accepts above
        // but key does not.
        for ((did, message) in listOf("web:aure:$keyHex" to "did address scheme invalid",
                "did:web:$keyHex" to "did address method invalid", "did:aure:xyz" to "did address invalid",
                "did:key:$keyHex:$keyHex" to "did address invalid")) {
            assertEquals(message, assertThrows(SelfError::class.java) { Address.decode(did) }.message)
        }
    }
}
