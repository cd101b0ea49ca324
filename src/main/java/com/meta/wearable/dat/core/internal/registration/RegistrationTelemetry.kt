/*
 * Keeps one start time per flow under a lock on the map; begin records it, and cancel, success and
 * failure remove it and log the elapsed time.
 */
package com.meta.wearable.dat.core.internal.registration

import android.os.SystemClock
import com.facebook.debug.log.BLog

/**
 * Times each registration flow from begin to its outcome and logs the outcome once. Outcomes for a
 * flow not in progress (the registrar also reports changes nobody asked for) are dropped.
 */
internal class RegistrationTelemetry {
  enum class Flow {
    REGISTER,
    UNREGISTER,
  }

  private val startedAt = mutableMapOf<Flow, Long>()

  /**
   * Beginning a flow again overwrites its start, so timing counts from the latest begin.
   */
  fun flowDidBegin(flow: Flow) = synchronized(startedAt) {
    startedAt[flow] = SystemClock.elapsedRealtime()
    BLog.d(TAG, "$flow began")
  }

  fun flowDidCancel(flow: Flow) = end(flow, "cancelled")

  fun flowDidSucceed(flow: Flow) = end(flow, "succeeded")

  fun flowDidFail(flow: Flow, reason: String) = end(flow, "failed: $reason")

  private fun end(flow: Flow, outcome: String) = synchronized(startedAt) {
    // Removal makes each outcome log once. elapsedRealtime is monotonic, so a begin at 1000 ms and
    // a success at 3500 ms log 2500 ms even if the wall clock moves.
    val started = startedAt.remove(flow) ?: return@synchronized
    BLog.d(TAG, "$flow $outcome after ${SystemClock.elapsedRealtime() - started} ms")
  }

  private companion object {
    private const val TAG = "DAT:CORE:RegistrationTelemetry"
  }
}
