/*
 * Enumerates deployment environments and maps each to three service endpoints: an RPC base, an
 * object base and a message socket address. Each when is exhaustive over the enum with no else
 * branch, so a new constant fails compilation until all three methods handle it. DEVELOP points at
 * loopback ports over unencrypted schemes; every other target uses a TLS scheme, and TEST maps to
 * a sandbox host.
 */
package com.taldavex.selfsdk.kmp.account

enum class Target{
  PRODUCTION,PRODUCTION_SANDBOX,
  STAGING,STAGING_SANDBOX,
  PREVIEW,PREVIEW_SANDBOX,
  DEVELOP,TEST;

  /**
   * HTTPS base for RPC calls, or plain HTTP on loopback port 8080 for DEVELOP.
   */
  fun rpcEndpoint(): String{
    return when(this){
      PRODUCTION -> "https://rpc.taldavex.com"
      PRODUCTION_SANDBOX -> "https://rpc-sandbox.taldavex.com"
      STAGING -> "https://rpc.staging.taldavex.com"
      STAGING_SANDBOX -> "https://rpc-sandbox.staging.taldavex.com"
      PREVIEW -> "https://rpc.preview.taldavex.com"
      PREVIEW_SANDBOX -> "https://rpc-sandbox.preview.taldavex.com"
      DEVELOP -> "http://127.0.0.1:8080"
      TEST -> "https://rpc-sandbox.test.taldavex.com"
    }
  }

  /**
   * HTTPS base for objects, or plain HTTP on loopback port 8090 for DEVELOP.
   */
  fun objectEndpoint(): String{
    return when(this){
      PRODUCTION -> "https://object.taldavex.com"
      PRODUCTION_SANDBOX -> "https://object-sandbox.taldavex.com"
      STAGING -> "https://object.staging.taldavex.com"
      STAGING_SANDBOX -> "https://object-sandbox.staging.taldavex.com"
      PREVIEW -> "https://object.preview.taldavex.com"
      PREVIEW_SANDBOX -> "https://object-sandbox.preview.taldavex.com"
      DEVELOP -> "http://127.0.0.1:8090"
      TEST -> "https://object-sandbox.test.taldavex.com"
    }
  }

  /**
   * WebSocket address: wss for remote targets, ws on loopback port 9000 for DEVELOP.
   */
  fun messageEndpoint(): String{
    return when(this){
      PRODUCTION -> "wss://message.taldavex.com"
      PRODUCTION_SANDBOX -> "wss://message-sandbox.taldavex.com"
      STAGING -> "wss://message.staging.taldavex.com"
      STAGING_SANDBOX -> "wss://message-sandbox.staging.taldavex.com"
      PREVIEW -> "wss://message.preview.taldavex.com"
      PREVIEW_SANDBOX -> "wss://message-sandbox.preview.taldavex.com"
      DEVELOP -> "ws://127.0.0.1:9000"
      TEST -> "wss://message-sandbox.test.taldavex.com"
    }
  }
}
