/*
 * Supports crash reports with timestamps in a fixed UTC text form, a snapshot of the phone taken
 * from Build, and readable names for Linux signal numbers.
 */
package com.meta.wearable.dat.core.internal.crashreporting

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CrashReportUtils {
  // Fixed width and always UTC, so timestamps sort as strings in time order.
  private const val ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

  fun iso8601Now(): String = iso8601FromMillis(System.currentTimeMillis())

  /**
   * A new formatter is made on each call because SimpleDateFormat is not thread-safe. Locale.US
   * keeps the digits ASCII whatever the phone's locale.
   */
  fun iso8601FromMillis(millis: Long): String =
      SimpleDateFormat(ISO_8601, Locale.US)
          .apply { timeZone = TimeZone.getTimeZone("UTC") }
          .format(Date(millis))

  /**
   * Null Build values become empty strings or an empty list, so DeviceInfo never holds a null.
   */
  fun collectDeviceInfo(): DeviceInfo =
      DeviceInfo(
          manufacturer = Build.MANUFACTURER ?: "",
          model = Build.MODEL ?: "",
          osVersion = Build.VERSION.RELEASE ?: "",
          sdkInt = Build.VERSION.SDK_INT,
          abis = Build.SUPPORTED_ABIS?.toList() ?: emptyList(),
      )

  /** The POSIX name of a signal number as Linux numbers them, or "SIG<n>" for others. */
  fun signalName(signal: Int): String =
      when (signal) {
        // Only the numbers listed below are named. Any other number, for example 12, reaches else
        // and gives SIG12.
        1 -> "SIGHUP"
        2 -> "SIGINT"
        3 -> "SIGQUIT"
        4 -> "SIGILL"
        5 -> "SIGTRAP"
        6 -> "SIGABRT"
        7 -> "SIGBUS"
        8 -> "SIGFPE"
        9 -> "SIGKILL"
        11 -> "SIGSEGV"
        13 -> "SIGPIPE"
        15 -> "SIGTERM"
        16 -> "SIGSTKFLT"
        31 -> "SIGSYS"
        else -> "SIG$signal"
      }
}
