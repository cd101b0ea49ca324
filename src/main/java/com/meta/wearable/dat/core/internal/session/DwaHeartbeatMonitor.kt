/*
 * Each heartbeat cancels the pending watchdog and starts a new one in the scope. The warning
 * therefore fires only after a gap longer than the timeout, once per gap, and nothing is watched
 * before the first heartbeat.
 */
package com.meta.wearable.dat.core.internal.session

import com.facebook.debug.log.BLog
import com.meta.wearable.dat.dwa.protos.HeartbeatEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches the DWA heartbeats of a session: warns when none arrives within [timeoutMs] of the last
 * one.
 */
internal class DwaHeartbeatMonitor(
    private val scope: CoroutineScope,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {
  private var watchdog: Job? = null
  /**
   * Once stopped, heartbeats start no watchdog, and no method clears this flag.
   */
  private var stopped = false

  fun onHeartbeatReceived(event: HeartbeatEvent) =
      synchronized(this) {
        if (stopped) return
        watchdog?.cancel()
        watchdog =
            scope.launch {
              // With the default 10 000 ms, heartbeats at 0 s and 8 s followed by none warn at 18
              // s.
              delay(timeoutMs)
              BLog.w(TAG, "No DWA heartbeat for $timeoutMs ms")
            }
      }

  fun stop() =
      synchronized(this) {
        stopped = true
        watchdog?.cancel()
        watchdog = null
      }

  private companion object {
    private const val TAG = "DAT:CORE:DwaHeartbeatMonitor"
    private const val DEFAULT_TIMEOUT_MS = 10_000L
  }
}
