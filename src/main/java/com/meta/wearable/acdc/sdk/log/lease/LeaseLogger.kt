/*
 * Records lease changes as timestamped text lines in a bounded ring and prints them, indented,
 * when a device is dumped.
 */
package com.meta.wearable.acdc.sdk.log.lease

import com.meta.wearable.acdc.sdk.api.LeaseState
import java.io.PrintWriter
import java.util.ArrayDeque
import java.util.UUID

/** Keeps a device's last lease changes for its dump. */
class LeaseLogger(private val capacity: Int = 100) {
  private val entries = ArrayDeque<String>()

  fun logLease(leaseId: UUID, targetState: Int, attribution: Int, state: LeaseState) {
    synchronized(entries) {
      // Drops the oldest line once full: with capacity 100, the 101st entry evicts the first, so
      // the size never exceeds 100.
      if (entries.size == capacity) entries.removeFirst()
      entries.addLast(
          "${System.currentTimeMillis()} lease=$leaseId target=$targetState attribution=$attribution $state")
    }
  }

  fun dump(writer: PrintWriter) {
    writer.println("\tLeases:")
    synchronized(entries) { entries.forEach { writer.println("\t\t$it") } }
  }
}
