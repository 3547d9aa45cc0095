package com.taldavex.selfsdk.kmp.message

/**
 * Kinds of message content reported by Content.contentType and ContentSummary.contentType.
 */
enum class ContentType {
    CUSTOM,
    
    //Used to send messages between users with support for file sharing.
    CHAT,
    
    //Sent to notify the sender that a message has been receipt.
    RECEIPT,
    
    //Used to request an introduction to another user.
    INTRODUCTION,
    
    //Credentials are shared between individuals via this content type.
    CREDENTIAL,
    
    //Discovery request messages are used to determine the technical ability of another entity.
    DISCOVERY_REQUEST,
    
    //Discovery response messages are broadcast in response to discovery requests.
    DISCOVERY_RESPONSE,
    
    //Account pairing request messages are sent to indicate that we would like to pair another self account.
    ACCOUNT_PAIRING_REQUEST,
    
    /// Pairing request response messages are broadcast in response to account pairing requests.
    ACCOUNT_PAIRING_RESPONSE,
    
    /// Signing request messages are used to ask another entity to sign something for us.
    SIGNING_REQUEST,
    
    /// Signing response messages are broadcast in response to signing requests.
    SIGNING_RESPONSE,
    
    /// Credential verification requests are sent to ask another user to verify a set of claims.
    CREDENTIAL_VERIFICATION_REQUEST,
    
    /// Credential verification responses deliver a verifiable presentation with verification results.
    CREDENTIAL_VERIFICATION_RESPONSE,
    
    /// Credential presentation requests are sent to ask another user to present a set of credentials.
    CREDENTIAL_PRESENTATION_REQUEST,
    
    /// Credential presentation responses deliver a list of verifiable presentations.
    CREDENTIAL_PRESENTATION_RESPONSE;

     /**
      * Returns the constant's name. For example, CHAT yields "CHAT", so renaming a constant
      * changes what callers compare against.
      */
     val value: String
        get() { return name }

}
