/*
 * Lists log levels, each exposing its constant name as value.
 */
package com.taldavex.selfsdk.kmp.account

enum class LogLevel{
  ERROR,
  WARN,
  INFO,
  DEBUG,
  TRACE;

  val value: String
    get() = name
}
