package com.meta.wearable.dat.core.internal.session

import com.facebook.debug.log.BLog
import com.meta.wearable.dat.dwa.protos.HeartbeatEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Watches the DWA heartbeats of a session: [isAlive] turns false when none arrives within
 * [timeoutMs] of the last one.
 */
internal class DwaHeartbeatMonitor(
    private val scope: CoroutineScope,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {
  private val _isAlive = MutableStateFlow(false)
  val isAlive: StateFlow<Boolean> = _isAlive.asStateFlow()
  private var watchdog: Job? = null
  private var stopped = false

  fun onHeartbeatReceived(event: HeartbeatEvent) =
      synchronized(this) {
        if (stopped) return
        _isAlive.value = true
        watchdog?.cancel()
        watchdog =
            scope.launch {
              delay(timeoutMs)
              BLog.w(TAG, "No DWA heartbeat for $timeoutMs ms")
              _isAlive.value = false
            }
      }

  fun stop() =
      synchronized(this) {
        stopped = true
        watchdog?.cancel()
        watchdog = null
        _isAlive.value = false
      }

  private companion object {
    private const val TAG = "DAT:CORE:DwaHeartbeatMonitor"
    private const val DEFAULT_TIMEOUT_MS = 10_000L
  }
}
