/*
 * Native factories create a Push from an application key and a credential string.
 */
package com.taldavex.selfsdk.kmp.platform

import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey

class Push {

    companion object {
        external fun fcm(applicationAddress: PublicKey, credential: String): Push
        external fun apns(applicationAddress: PublicKey, credential: String): Push
    }
}
