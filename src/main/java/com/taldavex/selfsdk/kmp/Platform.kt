package com.taldavex.selfsdk.kmp

/**
 * Names the platform the SDK runs on; each platform supplies the actual.
 */
expect fun getPlatformName(): String
