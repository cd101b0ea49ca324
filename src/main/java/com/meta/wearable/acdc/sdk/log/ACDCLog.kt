/*
 * Wraps android.util.Log: info, warning and error lines always go out, while debug lines pass a
 * check first.
 */
package com.meta.wearable.acdc.sdk.log

import android.util.Log

/** Logging of the ACDC SDK; debug lines only show when elevated or enabled for the tag. */
object ACDCLog {
  /**
   * Volatile, so switching it on any thread takes effect for all threads.
   */
  @Volatile var elevateLogs: Boolean = false

  /**
   * Example: with elevateLogs false, d() logs only when Log.isLoggable reports DEBUG for that tag.
   */
  private fun debugOn(tag: String) = elevateLogs || Log.isLoggable(tag, Log.DEBUG)

  fun d(tag: String, msg: String) {
    if (debugOn(tag)) Log.d(tag, msg)
  }

  fun i(tag: String, msg: String) {
    Log.i(tag, msg)
  }

  fun w(tag: String, msg: String) {
    Log.w(tag, msg)
  }

  fun w(tag: String, msg: String, tr: Throwable) {
    Log.w(tag, msg, tr)
  }

  fun e(tag: String, msg: String) {
    Log.e(tag, msg)
  }

  fun e(tag: String, msg: String, tr: Throwable) {
    Log.e(tag, msg, tr)
  }
}
