/*
 * Declares the handlers for connection changes, for acknowledgements or errors tied to a
 * Reference, and for incoming commits, key packages, messages, proposals and welcomes. Only
 * onDisconnect takes a nullable argument; every other parameter is non-null.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.event.Commit
import com.taldavex.selfsdk.kmp.event.KeyPackage
import com.taldavex.selfsdk.kmp.event.Message
import com.taldavex.selfsdk.kmp.event.Proposal
import com.taldavex.selfsdk.kmp.event.Reference
import com.taldavex.selfsdk.kmp.event.Welcome

interface ConfigureCallbacks {
  fun onConnect()

  fun onDisconnect(reason: SelfStatus?)

  fun onAcknowledgement(reference: Reference)

  fun onError(reference: Reference, error: SelfStatus)

  fun onCommit(commit: Commit)

  fun onKeyPackage(keyPackage: KeyPackage)

  fun onMessage(message: Message)

  fun onProposal(proposal: Proposal)

  fun onWelcome(welcome: Welcome)
}
