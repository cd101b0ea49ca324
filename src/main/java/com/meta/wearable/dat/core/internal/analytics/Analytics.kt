/*
 * Appends each analytics event as one JSON line through a single writer thread, so lines keep the
 * order they were logged in. The line is built on the caller's thread; only the append is queued,
 * under the same lock that initialize and shutdown take.
 */
package com.meta.wearable.dat.core.internal.analytics

import android.content.Context
import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Records the SDK's analytics events. The SDK names no server for them, so they stay on the device:
 * one JSON object per line in [LOG_FILE] under the app's files folder, written off the caller's
 * thread. Events logged before [initialize] or after [shutdown] are dropped.
 */
object Analytics {
  private const val TAG = "DAT:CORE:Analytics"
  const val LOG_FILE = "dat_analytics.log"

  private val lock = Any()
  private var logFile: File? = null
  private var writer: ExecutorService? = null
  private var appId: String = ""
  /**
   * Volatile because it is set without the lock and read on every logging thread.
   */
  @Volatile private var isDevModeProvider: () -> Boolean = { false }

  fun initialize(context: Context, configuration: DatConfiguration) {
    synchronized(lock) {
      // A repeat initialize shuts the old writer down without dropping its queue, so lines already
      // queued still reach the file they were queued for.
      writer?.shutdown()
      logFile = File(context.filesDir, LOG_FILE)
      appId = configuration.thirdPartyAppId
      // A daemon thread, so pending writes do not hold the process open.
      writer = Executors.newSingleThreadExecutor { Thread(it, "dat-analytics").apply { isDaemon = true } }
    }
  }

  /** Read on every event, so each event carries the dev mode of its moment. */
  fun setIsDevModeProvider(provider: () -> Boolean) {
    isDevModeProvider = provider
  }

  /** Stops taking events; those already logged are still written. */
  fun shutdown() {
    synchronized(lock) {
      writer?.shutdown()
      writer = null
      logFile = null
    }
  }

  internal fun log(eventName: String, fields: Map<String, Any?>) {
    val line =
        JSONObject()
            .put("event", eventName)
            .put("time_ms", System.currentTimeMillis())
            .put("app_id", appId)
            .put("dev_mode", runCatching { isDevModeProvider() }.getOrDefault(false))
    // Null values are left out. A field named event, time_ms, app_id or dev_mode replaces the
    // built-in value.
    fields.forEach { (key, value) -> if (value != null) line.put(key, value) }
    // File and writer are read and used under the same lock as shutdown, so a task is never queued
    // on a writer already shut down.
    synchronized(lock) {
      val file = logFile
      val executor = writer
      if (file == null || executor == null) {
        BLog.d(TAG, "Not initialized, dropping $eventName")
        return
      }
      executor.execute {
        try {
          file.appendText(line.toString() + "\n")
        } catch (e: Exception) {
          // A failed append loses only this line; later events are still written.
          BLog.w(TAG, "Failed to write $eventName", e)
        }
      }
    }
  }
}
