/*
 * Runs two users in one JVM against the develop target. Each User configures its own Account with
 * a new temporary storage directory and a 32-byte array, opens one inbox, and keeps the latest key
 * package and welcome that its configure callbacks deliver. main needs this order: alice
 * negotiates toward bob's inbox, bob establishes a group from the key package he received, alice
 * accepts the welcome she received, and alice sends a chat into the group, which bob's receive
 * prints. Both accounts are destroyed at the end.
 */
package com.taldavex.selfsdk.kmp.example

import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.account.LogLevel
import com.taldavex.selfsdk.kmp.account.Target
import com.taldavex.selfsdk.kmp.event.KeyPackage
import com.taldavex.selfsdk.kmp.event.Message
import com.taldavex.selfsdk.kmp.event.Welcome
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Chat
import com.taldavex.selfsdk.kmp.message.ChatBuilder
import com.taldavex.selfsdk.kmp.message.ContentType
import java.nio.file.Files

/** Two users in one JVM: Alice and Bob connect, and Alice sends Bob a chat message. */
class User(val name: String) {
    val account = Account()
    var keyPackage: KeyPackage? = null
    var welcome: Welcome? = null
    lateinit var inbox: PublicKey

    init {
        val target = Target.DEVELOP
        account.configure(
            Files.createTempDirectory(name).toString(), ByteArray(32),
            target.rpcEndpoint(), target.objectEndpoint(), target.messageEndpoint(), LogLevel.INFO,
            { println("$name connected") }, { println("$name disconnected") }, { }, { _, error -> println("$name error: ${error.errorMessage()}") },
            { }, { keyPackage = it }, ::receive, { }, { welcome = it }, null
        )
        // main reads inbox right after construction, so it relies on this callback having run
        // before inboxOpen returns; otherwise reading the lateinit property throws.
        account.inboxOpen(0) { status, address -> check(status.success()); inbox = address }
    }

    private fun receive(message: Message) {
        if (message.content().contentType() == ContentType.CHAT) {
            println("$name received from ${message.fromAddress().encodeHex().take(8)}: ${Chat.decode(message.content()).message()}")
        }
    }
}

fun main() {
    val alice = User("alice")
    val bob = User("bob")
    alice.account.connectionNegotiate(alice.inbox, bob.inbox, 0) { check(it.success()) }
    lateinit var group: PublicKey
    bob.account.connectionEstablish(bob.inbox, bob.keyPackage!!.keyPackage()) { status, g -> check(status.success()); group = g }
    alice.account.connectionAccept(alice.inbox, alice.welcome!!.welcome()) { status, _ -> check(status.success()) }
    val status = alice.account.messageSend(group, ChatBuilder().message("Hello Bob!").finish())
    check(status.success()) { status.errorMessage()!! }
    alice.account.destroyAccount()
    bob.account.destroyAccount()
}
