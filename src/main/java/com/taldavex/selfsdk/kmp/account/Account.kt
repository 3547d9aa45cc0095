/*
 * Exposes a native account through external methods that return results directly or report them
 * later through onCompletion functions that receive a SelfStatus. The handle comes from the
 * companion's initialize when the object is built, and destroyAccount releases it. Overloads near
 * the end turn callback interface objects into function values and pass them on to the matching
 * external method. configure registers the event handlers for connection state, acknowledgements,
 * errors, commits, key packages, messages, proposals and welcomes. Signing keys use PublicKey,
 * while exchange keys use the KxPublicKey alias so that the two types with the same name can be
 * told apart.
 */
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.JVMPlatform
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.Credential
import com.taldavex.selfsdk.kmp.credential.Exchange
import com.taldavex.selfsdk.kmp.credential.License
import com.taldavex.selfsdk.kmp.credential.Presentation
import com.taldavex.selfsdk.kmp.credential.TrustedIssuerRegistry
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.KeyPackage
import com.taldavex.selfsdk.kmp.crypto.Welcome
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.event.Commit
import com.taldavex.selfsdk.kmp.event.Integrity
import com.taldavex.selfsdk.kmp.event.Message
import com.taldavex.selfsdk.kmp.event.Notification
import com.taldavex.selfsdk.kmp.event.Proposal
import com.taldavex.selfsdk.kmp.event.Reference
import com.taldavex.selfsdk.kmp.identity.Document
import com.taldavex.selfsdk.kmp.identity.Operation
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey as KxPublicKey
import com.taldavex.selfsdk.kmp.message.Content
import com.taldavex.selfsdk.kmp.message.ContentSummary
import com.taldavex.selfsdk.kmp.platform.Attestation
import com.taldavex.selfsdk.kmp.platform.Push
import com.taldavex.selfsdk.kmp.token.Token

/**
 * Inherits from JVMPlatform, and every member below except the overloads and destroyAccount is
 * implemented natively.
 */
class Account(): JVMPlatform() {
	// handle to the native account, cleared on destroy
	private var ptr: Long = initialize()

	/**
	 * forAddress may be null, and the Token arrives through onCompletion together with the
	 * SelfStatus.
	 */
	external fun register(
		forAddress: PublicKey?,
		onCompletion: (SelfStatus, Token) -> Unit
	)
	/**
	 * Creates a signing key, while keychainExchangeCreate creates an exchange key of the separate
	 * KxPublicKey type.
	 */
	external fun keychainSigningCreate(): PublicKey
	external fun keychainExchangeCreate(): KxPublicKey
	external fun keychainSigningAssociatedWith(
		address: PublicKey,
		roles: RoleSet
	): Array<PublicKey>
	external fun keychainSigningAssociatedTo(
		address: PublicKey
	): Array<PublicKey>
	external fun identityList(): Array<PublicKey>
	external fun identityResolve(
		address: PublicKey,
		onCompletion: (SelfStatus, Document?) -> Unit
	)
	external fun identityExecute(
		operation: Operation,
		onCompletion: (SelfStatus) -> Unit
	)
	external fun identitySign(
		operation: Operation
	)
	external fun credentialIssue(
		credential: Credential
	): VerifiableCredential
	external fun credentialStore(
		verifiableCredential: VerifiableCredential
	)
	/**
	 * Returns every stored credential without a filter, while the lookups that follow narrow by
	 * issuer, bearer, type or hash.
	 */
	external fun credentialLookup(): Array<VerifiableCredential>
	external fun credentialLookupByIssuer(
		issuer: PublicKey
	): Array<VerifiableCredential>
	external fun credentialLookupByBearer(
		bearer: PublicKey
	): Array<VerifiableCredential>
	external fun credentialLookupByCredentialType(
		credentialType: Array<String>
	): Array<VerifiableCredential>
	external fun credentialLookupByCredentialHash(
		credentialHash: ByteArray
	): Array<VerifiableCredential>
	external fun credentialSharedWithAddress(
		withAddress: PublicKey
	): Array<VerifiableCredential>
	external fun credentialSharedWithAddressByCredentialType(
		withAddress: PublicKey,
		credentialType: Array<String>
	): Array<VerifiableCredential>
	/**
	 * The result set and its SelfStatus come back only through onCompletion, never as a return
	 * value.
	 */
	external fun credentialGraphValidFor(
		address: Address,
		registry: TrustedIssuerRegistry,
		presentations: Array<VerifiablePresentation>,
		onCompletion: (SelfStatus, Array<VerifiableCredential>) -> Unit
	)
	external fun credentialExchangeTrack(
		withAddress: PublicKey,
		verifiableCredential: VerifiableCredential,
		underLicense: License?
	)
	external fun credentialExchangeLog(): Array<Exchange>
	external fun credentialExchangeLogWithAddress(
		withAddress: PublicKey
	): Array<Exchange>
	external fun credentialExchangeLogCredential(
		verifiableCredential: VerifiableCredential
	): Array<Exchange>
	external fun presentationIssue(
		presentation: Presentation
	): VerifiablePresentation
	external fun presentationStore(
		verifiablePresentation: VerifiablePresentation
	)
	external fun presentationSign(
		verifiablePresentation: VerifiablePresentation
	)
	/**
	 * Takes three separate addresses plus the token, so the order of the arguments matters because
	 * they share one type.
	 */
	external fun tokenStore(
		fromAddress: PublicKey,
		toAddress: PublicKey,
		forAddress: PublicKey,
		token: Token
	)
	/**
	 * The provider is an exchange key, not a signing key, and delegatable is passed through as
	 * given.
	 */
	external fun tokenIssuePush(
		forAddress: PublicKey,
		providerAddress: KxPublicKey,
		pushCredential: Push,
		delegatable: Boolean
	): Token
	external fun objectStore(
		binaryObject: BinaryObject
	)
	external fun objectRetrieve(
		objectId: ByteArray
	): BinaryObject
	external fun objectUpload(
		binaryObject: BinaryObject,
		persistLocally: Boolean,
		onCompletion: (SelfStatus) -> Unit
	)
	external fun objectDownload(
		binaryObject: BinaryObject,
		onCompletion: (SelfStatus, BinaryObject?) -> Unit
	)
	/**
	 * expires defaults to 0 here, but the interface overload further down requires an explicit
	 * value.
	 */
	external fun inboxOpen(
		expires: Long = 0,
		onCompletion: (SelfStatus, PublicKey) -> Unit
	)
	external fun inboxClose(
		address: PublicKey,
		onCompletion: (SelfStatus) -> Unit
	)
	external fun connectionNegotiate(
		asAddress: PublicKey,
		withAddress: PublicKey,
		expires: Long,
		onCompletion: (SelfStatus) -> Unit
	)
	/**
	 * Returns a crypto KeyPackage right away instead of reporting through a callback, and
	 * connectionEstablish accepts the same type.
	 */
	external fun connectionNegotiateOutOfBand(
		asAddress: PublicKey,
		expires: Long
	): KeyPackage
	external fun connectionEstablish(
		asAddress: PublicKey,
		keyPackage: KeyPackage,
		onCompletion: (SelfStatus, PublicKey) -> Unit
	)
	external fun connectionAccept(
		asAddress: PublicKey,
		welcome: Welcome,
		onCompletion: (SelfStatus, PublicKey) -> Unit
	)
	external fun backupKeyCreate(
		presentation: VerifiablePresentation,
		encryptionKey: ByteArray,
		onCompletion: (SelfStatus) -> Unit
	)
	external fun groupMemberAs(
		groupAddress: PublicKey
	): PublicKey
	/**
	 * Returns null when no group is found for the address, unlike groupMemberAs, whose result is
	 * not nullable.
	 */
	external fun groupWith(
		address: PublicKey
	): PublicKey?
	external fun documentScan(
		documentImage: BinaryObject,
		onCompletion: (SelfStatus, String?, Map<String, String>?) -> Unit
	)
	/**
	 * Returns its SelfStatus synchronously, while notificationSend reports through onCompletion.
	 */
	external fun messageSend(
		toAddress: PublicKey,
		content: Content
	): SelfStatus
	external fun notificationSend(
		toAddress: PublicKey,
		contentSummary: ContentSummary,
		onCompletion: (SelfStatus) -> Unit
	)
	/**
	 * Parses a string payload against an exchange key and returns the Notification directly.
	 */
	external fun notificationReceive(
		forAddress: KxPublicKey,
		notificationPayload: String
	): Notification
	/**
	 * onKeyPackage and onWelcome receive the event package types, not the crypto KeyPackage and
	 * Welcome used by the connection methods. onIntegrity is the only handler that returns a
	 * value, an Attestation, and it may be null.
	 */
	external fun configure(
		storagePath: String,
		storageKey: ByteArray,
		rpcEndpoint: String,
		objectEndpoint: String,
		messageEndpoint: String,
		logLevel: LogLevel,
		onConnect: () -> Unit,
		onDisconnect: (SelfStatus) -> Unit,
		onAcknowledgement: (Reference) -> Unit,
		onError: (Reference, SelfStatus) -> Unit,
		onCommit: (Commit) -> Unit,
		onKeyPackage: (com.taldavex.selfsdk.kmp.event.KeyPackage) -> Unit,
		onMessage: (Message) -> Unit,
		onProposal: (Proposal) -> Unit,
		onWelcome: (com.taldavex.selfsdk.kmp.event.Welcome) -> Unit,
		onIntegrity: ((Integrity) -> Attestation)?
	): SelfStatus
	private external fun destroy()

	/**
	 * destroy runs first, so it still sees the handle that initialize stored in ptr, and only
	 * after that is ptr zeroed.
	 */
	fun destroyAccount() {
		destroy()
		this.ptr = 0.toLong()
	}

	/**
	 * The garbage collector calls this when it finalizes the object, so the native side is
	 * released even if the caller never called destroyAccount.
	 */
	protected fun finalize() {
		this.destroyAccount()
	}

	/**
	 * Adapts a ConfigureCallbacks object into the native configure. onConnect is wrapped in a
	 * lambda, and the other handlers are passed as bound references. onIntegrity is always null,
	 * so accounts configured this way never supply an integrity attestation.
	 */
	fun configure(
		storagePath: String,
		storageKey: ByteArray,
		rpcEndpoint: String,
		objectEndpoint: String,
		messageEndpoint: String,
		logLevel: LogLevel,
		callbacks: ConfigureCallbacks
	): SelfStatus {
		return this.configure(
			storagePath,
			storageKey,
			rpcEndpoint,
			objectEndpoint,
			messageEndpoint,
			logLevel,
			{callbacks.onConnect()},
			callbacks::onDisconnect,
			callbacks::onAcknowledgement,
			callbacks::onError,
			callbacks::onCommit,
			callbacks::onKeyPackage,
			callbacks::onMessage,
			callbacks::onProposal,
			callbacks::onWelcome,
			null
		)
	}

	/**
	 * The bound reference callback::onCompletion keeps the interface object reachable until the
	 * native side calls it.
	 */
	fun identityResolve(
		address: PublicKey,
		callback: IdentityResolveCallback
	) {
		this.identityResolve(
			address,
			callback::onCompletion
		)
	}

	/**
	 * Forwards the status-only result to a StatusCallback, the same interface used by the other
	 * status-only overloads.
	 */
	fun identityExecute(
		operation: Operation,
		callback: StatusCallback
	) {
		this.identityExecute(
			operation,
			callback::onCompletion
		)
	}

	/**
	 * Forwards binaryObject and persistLocally in the same order as the external objectUpload,
	 * with the callback adapted into a function.
	 */
	fun objectUpload(
		asAddress: PublicKey,
		binaryObject: BinaryObject,
		persistLocally: Boolean,
		callback: StatusCallback
	) {
		this.objectUpload(
			binaryObject,
			persistLocally,
			callback::onCompletion
		)
	}

	/**
	 * The downloaded object arrives through ObjectDownloadCallback and may be null alongside the
	 * status.
	 */
	fun objectDownload(
		asAddress: PublicKey,
		binaryObject: BinaryObject,
		callback: ObjectDownloadCallback
	) {
		this.objectDownload(
			binaryObject,
			callback::onCompletion
		)
	}

	/**
	 * With no default here, callers of this overload must choose expires themselves.
	 */
	fun inboxOpen(
		expires: Long,
		callback: InboxOpenCallback
	) {
		this.inboxOpen(
			expires,
			callback::onCompletion
		)
	}

	fun inboxClose(
		address: PublicKey,
		callback: StatusCallback
	) {
		this.inboxClose(
			address,
			callback::onCompletion
		)
	}

	/**
	 * ConnectionCallback receives the PublicKey that the native side produces when it accepts the
	 * connection.
	 */
	fun connectionAccept(
		asAddress: PublicKey,
		welcome: Welcome,
		callback: ConnectionCallback
	) {
		this.connectionAccept(
			asAddress,
			welcome,
			callback::onCompletion
		)
	}

	fun connectionNegotiate(
		asAddress: PublicKey,
		withAddress: PublicKey,
		expires: Long,
		callback: StatusCallback
	) {
		this.connectionNegotiate(
			asAddress,
			withAddress,
			expires,
			callback::onCompletion
		)
	}

	/**
	 * Uses the same ConnectionCallback shape as connectionAccept, so one implementation can serve
	 * both.
	 */
	fun connectionEstablish(
		asAddress: PublicKey,
		keyPackage: KeyPackage,
		callback: ConnectionCallback
	) {
		this.connectionEstablish(
			asAddress,
			keyPackage,
			callback::onCompletion
		)
	}

	fun backupKeyCreate(
		presentation: VerifiablePresentation,
		encryptionKey: ByteArray,
		callback: StatusCallback
	) {
		this.backupKeyCreate(
			presentation,
			encryptionKey,
			callback::onCompletion
		)
	}

	/**
	 * The scan result reaches DocumentScanCallback as a nullable string and a nullable string map
	 * next to the status.
	 */
	fun documentScan(
		asAddress: PublicKey,
		documentImage: BinaryObject,
		callback: DocumentScanCallback
	) {
		this.documentScan(
			documentImage,
			callback::onCompletion
		)
	}
	/**
	 * These members need no Account instance. initialize is called from the ptr field initializer,
	 * before any instance method can run.
	 */
	companion object {
		external fun initialize(): Long
		/**
		 * Takes the endpoints and an integrity handler directly, because there is no configured
		 * account to supply them. Results arrive as a status, a byte array and the credentials.
		 */
		external fun backupKeyRestore(
			rpcEndpoint: String,
			objectEndpoint: String,
			presentation: VerifiablePresentation,
			backupImage: BinaryObject,
			restoreImage: BinaryObject,
			onIntegrity: (Integrity) -> Attestation,
			onCompletion: (SelfStatus, ByteArray, Array<VerifiableCredential>) -> Unit
		)
	}
}
