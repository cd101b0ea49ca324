/*
 * A bounded ring of manager state messages. Each message also goes straight to the info log, and
 * dump prints the entries one tab deep.
 */
package com.meta.wearable.acdc.sdk.log.state

import com.meta.wearable.acdc.sdk.log.ACDCLog
import java.io.PrintWriter
import java.util.ArrayDeque

/** Keeps the manager's last state changes (registration, start/stop, devices) for dumps. */
class ACDCStateLogger(private val capacity: Int = 100) {
  private val entries = ArrayDeque<String>()

  fun logState(message: String) {
    ACDCLog.i(TAG, message)
    // Held for both add and dump, so a dump never sees a half-updated deque.
    synchronized(entries) {
      if (entries.size == capacity) entries.removeFirst()
      entries.addLast("${System.currentTimeMillis()} $message")
    }
  }

  fun dump(writer: PrintWriter) {
    synchronized(entries) { entries.forEach { writer.println("\t$it") } }
  }

  private companion object {
    const val TAG = "ACDCStateLogger"
  }
}
