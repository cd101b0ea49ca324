/*
 * Measures one stream start with SystemClock.elapsedRealtime. start sets the zero point that point
 * measures from. setCurrentPhase and endPhase time one named phase at a time. Annotations build up
 * until reset, and everything goes to the debug log.
 */
package com.meta.wearable.dat.camera.internal

import android.os.SystemClock
import com.facebook.debug.log.BLog

/** Times the stream start and its phases and logs them (the performance marker of one start). */
internal class StreamInitQPLTracker {
  private var startMs: Long? = null
  private var phaseStartMs: Long? = null
  private var currentPhase: String? = null
  private val annotations = linkedMapOf<String, String>()

  /**
   * Call this before reusing the tracker for another start, or old annotations and timings carry
   * over.
   */
  fun reset() {
    startMs = null
    phaseStartMs = null
    currentPhase = null
    annotations.clear()
  }

  fun start() {
    startMs = SystemClock.elapsedRealtime()
  }

  fun point(name: String) {
    // Logs null as the time when start was never called.
    BLog.d(TAG, "point $name at ${elapsed()} ms")
  }

  fun annotate(key: String, value: String) {
    annotations[key] = value
  }

  fun annotate(key: String, value: Int) = annotate(key, value.toString())

  fun setCurrentPhase(phase: String) {
    currentPhase = phase
    phaseStartMs = SystemClock.elapsedRealtime()
  }

  /** Ends the phase and returns how long it took, or null when it was never begun. */
  fun endPhase(
      phase: String,
      fail: Boolean = false,
      errorCode: String? = null,
      annotations: Map<String, String> = emptyMap(),
  ): Long? {
    // Ending a phase other than the current one returns null and leaves the current phase running.
    // For example, after setCurrentPhase("connect"), endPhase("stream") changes nothing.
    if (currentPhase != phase) return null
    val duration = phaseStartMs?.let { SystemClock.elapsedRealtime() - it }
    currentPhase = null
    phaseStartMs = null
    BLog.d(TAG, "phase $phase ended in $duration ms fail=$fail error=$errorCode $annotations ${this.annotations}")
    return duration
  }

  /**
   * A null time adds no annotation.
   */
  fun setConnectTime(ms: Long?) = ms?.let { annotate("connect_time_ms", it.toString()) }

  fun setDeviceName(name: String) = annotate("device_name", name)

  fun setConfiguredMTU(mtu: Int) = annotate("mtu", mtu)

  private fun elapsed(): Long? = startMs?.let { SystemClock.elapsedRealtime() - it }

  private companion object {
    const val TAG = "DAT:STREAM:QPL"
  }
}
