package com.meta.wearable.dat.core.internal.crashreporting

import com.facebook.debug.log.BLog
import com.google.gson.Gson
import java.io.File
import java.util.UUID

/**
 * [Thread.UncaughtExceptionHandler] that captures crash information for uncaught exceptions.
 *
 * When an uncaught exception occurs:
 * 1. Filters the stack trace to frames from SDK classes.
 * 2. If no SDK frames remain, no report is written.
 * 3. Otherwise, writes a [CrashReport] (with JVM stack frames only) as JSON to disk.
 *
 * In every case the exception is then forwarded to the previous handler.
 */
class CrashExceptionHandler(private val outputDirectory: File) : Thread.UncaughtExceptionHandler {
  /**
   * Captured at construction, so build this before installing it; uninstall restores exactly this
   * handler, which may be null.
   */
  private val previousHandler: Thread.UncaughtExceptionHandler? =
      Thread.getDefaultUncaughtExceptionHandler()
  private val gson = Gson()

  override fun uncaughtException(
      thread: Thread,
      throwable: Throwable,
  ) {
    try {
      writeCrashReport(thread, throwable)
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to write crash report", e)
    } finally {
      // Forwarding runs in finally, so the previous handler sees the crash even when writing the
      // report fails.
      previousHandler?.uncaughtException(thread, throwable)
    }
  }

  /** Replaces the default uncaught exception handler with the previous one. */
  internal fun uninstall() {
    Thread.setDefaultUncaughtExceptionHandler(previousHandler)
  }

  private fun writeCrashReport(
      thread: Thread,
      throwable: Throwable,
  ) {
    val jvmFrames =
        throwable.stackTrace
            .filter { it.className.startsWith(SDK_PACKAGE_PREFIX) }
            .map { JvmStackFrame(it.className, it.methodName, it.fileName, it.lineNumber) }

    // A crash whose stack has no SDK frame leaves no file behind.
    if (jvmFrames.isEmpty()) return

    val report =
        CrashReport(
            reportId = UUID.randomUUID().toString(),
            timestamp = CrashReportUtils.iso8601Now(),
            signalInfo = null,
            exceptionInfo =
                JvmExceptionInfo(
                    className = throwable.javaClass.name,
                    message = throwable.message,
                    threadName = thread.name,
                ),
            jvmFrames = jvmFrames,
            nativeFrames = emptyList(),
            sharedLibraries = emptyList(),
            deviceInfo = CrashReportUtils.collectDeviceInfo(),
            sdkVersion = "0.9.0.30.0",
        )

    val json = gson.toJson(report)
    // Same name pattern as CrashReportStorage, so its JSON listing and delete(reportId) find this
    // file.
    val file = File(outputDirectory, "dat_crash_${report.reportId}.json")
    // The directory may not exist yet at crash time.
    outputDirectory.mkdirs()
    file.writeText(json)
  }

  private companion object {
    const val TAG = "DAT:CrashExceptionHandler"
    const val SDK_PACKAGE_PREFIX = "com.meta.wearable.dat."
  }
}
