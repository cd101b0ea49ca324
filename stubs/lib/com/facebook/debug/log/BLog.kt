// Stands for the maker's internal logging library (BLog): the same calls, written to android.util.Log.
package com.facebook.debug.log

import android.util.Log

object BLog {
  @JvmStatic fun d(tag: String, msg: String) = Log.d(tag, msg)

  @JvmStatic fun d(tag: String, msg: String, t: Throwable?) = Log.d(tag, msg, t)

  @JvmStatic fun i(tag: String, msg: String) = Log.i(tag, msg)

  @JvmStatic fun i(tag: String, msg: String, t: Throwable?) = Log.i(tag, msg, t)

  @JvmStatic fun w(tag: String, msg: String) = Log.w(tag, msg)

  @JvmStatic fun w(tag: String, msg: String, t: Throwable?) = Log.w(tag, msg, t)

  @JvmStatic fun e(tag: String, msg: String) = Log.e(tag, msg)

  @JvmStatic fun e(tag: String, msg: String, t: Throwable?) = Log.e(tag, msg, t)

  /** The throwable-first form some callers use. */
  @JvmStatic fun e(tag: String, t: Throwable?, msg: String) = Log.e(tag, msg, t)
}
