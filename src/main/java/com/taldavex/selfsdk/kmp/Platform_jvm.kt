/*
 * Reports the platform as "JVM" followed by the running Java version.
 */
package com.taldavex.selfsdk.kmp

actual fun getPlatformName(): String {
    return "JVM ${System.getProperty("java.version")}"
}
