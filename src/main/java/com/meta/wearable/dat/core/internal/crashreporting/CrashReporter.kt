/*
 * Owns the crash report folder and the default exception handler. install tidies the folder and
 * then hooks a CrashExceptionHandler, and uninstall undoes that. Both run under the instance lock,
 * and install does nothing while a handler is set.
 */
package com.meta.wearable.dat.core.internal.crashreporting

import android.content.Context
import com.facebook.debug.log.BLog
import java.io.File

/**
 * Keeps crash reports of SDK code in the app's files folder. [install] turns raw native dumps left
 * there into reports, prunes old reports and becomes the default uncaught exception handler;
 * [uninstall] restores the handler it replaced. Reports stay on the device.
 */
class CrashReporter private constructor(val directory: File) {
  val storage = CrashReportStorage(directory)
  private var handler: CrashExceptionHandler? = null

  fun install() {
    synchronized(this) {
      if (handler != null) return
      try {
        // Raw files become reports before pruning, so the MAX_REPORTS cap also counts the new
        // ones. A failure here is logged and the handler is still installed.
        storage.processRawCrashFiles()
        storage.pruneExcessReports(MAX_REPORTS)
      } catch (e: Exception) {
        BLog.e(TAG, "Failed to tidy stored crash reports", e)
      }
      // Built right before it is set: the handler takes the current default as the one it passes
      // crashes on to.
      handler = CrashExceptionHandler(directory).also { Thread.setDefaultUncaughtExceptionHandler(it) }
    }
  }

  fun uninstall() {
    synchronized(this) {
      handler?.uninstall()
      handler = null
    }
  }

  companion object {
    private const val TAG = "DAT:CORE:CrashReporter"
    const val DIRECTORY = "dat_crash_reports"
    const val MAX_REPORTS = 10

    /** The reporter [create] made last. */
    @Volatile
    var shared: CrashReporter? = null
      private set

    /**
     * Each call replaces shared, and create does not uninstall the reporter made before.
     */
    fun create(context: Context): CrashReporter =
        CrashReporter(File(context.filesDir, DIRECTORY)).also { shared = it }
  }
}
