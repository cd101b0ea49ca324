/*
 * The same bounded ring as the lease logger, holding main link states with reason code and
 * message, printed under a heading on dump.
 */
package com.meta.wearable.acdc.sdk.log.linkstate

import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.LinkState
import java.io.PrintWriter
import java.util.ArrayDeque

/** Keeps a device's last main link states, with their reasons, for its dump. */
class LinkStateLogger(private val capacity: Int = 100) {
  private val entries = ArrayDeque<String>()

  fun logMainLinkState(state: LinkState, reason: ACDCReason) {
    synchronized(entries) {
      // With a capacity of zero, this check calls removeFirst on an empty deque, which throws, so
      // the capacity must be at least one.
      if (entries.size == capacity) entries.removeFirst()
      entries.addLast("${System.currentTimeMillis()} $state (${reason.resultCode}: ${reason.resultMessage})")
    }
  }

  fun dump(writer: PrintWriter) {
    writer.println("\tMain link states:")
    // Uses the same lock as logging, so a dump never iterates while an entry is being added.
    synchronized(entries) { entries.forEach { writer.println("\t\t$it") } }
  }
}
