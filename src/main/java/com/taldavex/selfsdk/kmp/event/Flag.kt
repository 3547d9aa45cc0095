package com.taldavex.selfsdk.kmp.event

/**
 *
 * Flag to control specific behaviour of the SDK
 */
enum class Flag {
    /**
     * Only flag defined; FlagSet.has checks membership by equality.
     */
    TARGET_SANDBOX
}
