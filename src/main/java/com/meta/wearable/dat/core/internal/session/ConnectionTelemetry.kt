/*
 * Per-flow start times and point lists are kept under a lock on the instance. begin resets both,
 * markFlowPoint appends, and the outcome methods remove both and log the duration by the injected
 * clock.
 */
package com.meta.wearable.dat.core.internal.session

import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.types.DeviceIdentifier

/**
 * Times the connect and stop flows of one device session and logs how each ends, with the points
 * passed on the way.
 */
internal class ConnectionTelemetry(
    private val device: DeviceIdentifier,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
  enum class Flow {
    CONNECT,
    STOP,
  }

  private val startedAt = mutableMapOf<Flow, Long>()
  private val points = mutableMapOf<Flow, MutableList<String>>()

  fun flowDidBegin(flow: Flow) =
      synchronized(this) {
        startedAt[flow] = nowMs()
        points[flow] = mutableListOf()
      }

  // A point for a flow that has not begun, or has already ended, is dropped because its list is
  // absent.
  fun markFlowPoint(flow: Flow, reason: String) =
      synchronized(this) { points[flow]?.add(reason) }

  fun flowDidSucceed(flow: Flow) = end(flow, "succeeded")

  fun flowDidFail(flow: Flow, reason: String) = end(flow, "failed: $reason")

  fun flowDidCancel(flow: Flow) = end(flow, "cancelled")

  // A flow ends once; an end without a begin (or a second end) is not logged.
  private fun end(flow: Flow, outcome: String) {
    // The return inside the lock leaves end without logging, and logging happens outside the lock.
    // Example: begin at 100, points a and b, then a failure at 350 logs 250 ms with points=[a, b].
    val (began, passed) =
        synchronized(this) { (startedAt.remove(flow) ?: return) to points.remove(flow) }
    BLog.i(
        TAG,
        "$flow for ${device.identifier} $outcome after ${nowMs() - began} ms, points=$passed")
  }

  private companion object {
    private const val TAG = "DAT:CORE:ConnectionTelemetry"
  }
}
