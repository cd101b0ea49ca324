package com.meta.wearable.dat.core.internal.health

import com.facebook.debug.log.BLog
import com.facebook.wearable.common.concurrency.coroutines.WearableCoroutineScopes
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.meta.wearable.dat.core.internal.device.DeviceManager
import com.meta.wearable.dat.core.internal.session.SessionManager
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceState
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.ThermalLevel
import com.meta.wearable.dat.dwa.protos.SessionEndReason
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages per-device health channels and health-state tracking. Observes device lifecycle events to
 * create/destroy health channels, tracks thermal+power state, emits critical health events, and
 * exposes per-device DeviceState StateFlows.
 *
 * This is an internal SDK class. External consumers should use the public [DeviceState] type only.
 */
internal class DeviceHealthManager(
    internal val deviceManager: DeviceManager,
    private val sessionManager: SessionManager,
    private val dispatcher: CoroutineDispatcher = WearableDispatchers.io(),
) {
  private data class HealthState(
      val thermalLevel: ThermalLevel = ThermalLevel.UNKNOWN,
      val peakPowerLevel: PeakPowerLevel = PeakPowerLevel.UNKNOWN,
  )

  private val lock = Any()
  private var coroutineScope: CoroutineScope? = null

  // Per-device health channels — only access under lock
  private val channels = mutableMapOf<DeviceIdentifier, DeviceHealthChannel>()

  // Per-device health state — only mutate under lock
  private val healthStates = mutableMapOf<DeviceIdentifier, HealthState>()

  // Per-device DeviceState — only mutate under lock
  private val deviceStateFlows = mutableMapOf<DeviceIdentifier, MutableStateFlow<DeviceState>>()

  // Listeners — only mutate under lock
  private val listeners = mutableListOf<HealthListener>()

  /** Start collecting device metadata events. */
  internal fun start() {
    synchronized(lock) {
      // A second start is ignored, so only one metadata collection runs at a time.
      if (coroutineScope != null) {
        BLog.d(TAG, "Already started")
        return
      }
      val scope = WearableCoroutineScopes.applicationScope(dispatcher)
      coroutineScope = scope

      scope.launch {
        try {
          deviceManager.devicesMetadataUpdate.collect { (identifier, metadata) ->
            when (metadata.linkState) {
              LinkState.CONNECTED -> connectChannel(identifier)
              LinkState.DISCONNECTED -> disconnectChannel(identifier)
              else -> {}
            }
          }
        } catch (e: Exception) {
          BLog.e(TAG, "Error in device metadata collection", e)
        }
      }

      BLog.i(TAG, "Health monitoring started")
    }
  }

  /** Stop all health channels and clean up. */
  internal fun stop() {
    synchronized(lock) {
      // Each disconnect failure is logged and the remaining channels are still disconnected.
      for (channel in channels.values) {
        try {
          channel.disconnect()
        } catch (e: Exception) {
          BLog.e(TAG, "Error disconnecting health channel during stop", e)
        }
      }
      channels.clear()
      healthStates.clear()

      // Neither deviceStateFlows nor listeners are cleared, so flows already handed out keep their
      // last value across stop and start.
      coroutineScope?.cancel()
      coroutineScope = null

      BLog.i(TAG, "Health monitoring stopped")
    }
  }

  internal fun addListener(listener: HealthListener) {
    synchronized(lock) { listeners.add(listener) }
  }

  internal fun removeListener(listener: HealthListener) {
    synchronized(lock) { listeners.remove(listener) }
  }

  /**
   * Check if a stream should be blocked based on current device health state.
   *
   * Both shutdown and critical levels block streams.
   *
   * @return true if the stream is allowed, false if it should be blocked
   */
  internal fun checkHealthGate(deviceId: DeviceIdentifier): Boolean {
    // A device with no recorded health state is allowed, including one whose state was dropped on
    // disconnect, rebind or channel close, until its next health update arrives.
    synchronized(lock) {
      val state = healthStates[deviceId] ?: return true
      if (state.peakPowerLevel == PeakPowerLevel.SHUTDOWN) return false
      // Levels are compared by their enum order, so every level declared before CRITICAL passes
      // and CRITICAL and above block. Peak power SHUTDOWN blocks first, whatever the thermal
      // level.
      return state.thermalLevel < ThermalLevel.CRITICAL
    }
  }

  /** Returns a StateFlow of DeviceState for the given device. */
  internal fun getDeviceState(deviceId: DeviceIdentifier): StateFlow<DeviceState> {
    synchronized(lock) {
      // The flow is created on demand with a default DeviceState, so a caller can observe a device
      // before any health update arrives.
      return getOrCreateStateFlow(deviceId).asStateFlow()
    }
  }

  /** Rebind the health channel for [deviceId] to the current DWA channel. */
  internal fun rebindChannel(deviceId: DeviceIdentifier) {
    val scope: CoroutineScope
    val previous: DeviceHealthChannel?
    val replacement: DeviceHealthChannel?

    synchronized(lock) {
      // Before start or after stop there is no scope, and the call does nothing.
      scope = coroutineScope ?: return
      // The old channel leaves the map and its health state is cleared before the new one is
      // stored. Disconnect and connect then run on the scope outside the lock.
      previous = channels.remove(deviceId)
      healthStates.remove(deviceId)
      replacement = createChannel(deviceId)
      if (replacement != null) {
        channels[deviceId] = replacement
      }
    }

    scope.launch {
      previous?.let { oldChannel ->
        try {
          oldChannel.disconnect()
        } catch (e: Exception) {
          BLog.e(TAG, "Error disconnecting previous health channel for $deviceId", e)
        }
      }
      replacement?.let { newChannel ->
        try {
          newChannel.connect()
        } catch (e: Exception) {
          BLog.e(TAG, "Failed to reconnect health channel for $deviceId", e)
          synchronized(lock) {
            // This is an identity check, so a failure here does not remove a channel that a later
            // rebind or connect has already put in place.
            if (channels[deviceId] === newChannel) {
              channels.remove(deviceId)
              healthStates.remove(deviceId)
            }
          }
        }
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Private
  // ---------------------------------------------------------------------------

  private fun getOrCreateStateFlow(deviceId: DeviceIdentifier): MutableStateFlow<DeviceState> =
      deviceStateFlows.getOrPut(deviceId) { MutableStateFlow(DeviceState()) }

  private fun createChannel(deviceId: DeviceIdentifier): DeviceHealthChannel? {
    // There is no health channel until the session manager can supply a shared DWA channel for the
    // device.
    val channel = sessionManager.getOrCreateDwaChannel(deviceId) ?: return null

    val healthChannel = DeviceHealthChannel(deviceId, channel)

    // Set up health update handler
    healthChannel.onHealthUpdate = { thermalLevel, peakPowerLevel ->
      handleHealthUpdate(deviceId, thermalLevel, peakPowerLevel)
    }

    // Set up forced shutdown handler — notify listeners
    healthChannel.onForcedShutdown = { reason ->
      handleForcedShutdown(deviceId, reason)
    }

    // Set up closed handler — ignore if this callback is from a previous channel instance
    healthChannel.onClosed = {
      synchronized(lock) {
        if (channels[deviceId] === healthChannel) {
          channels.remove(deviceId)
          healthStates.remove(deviceId)
        }
      }
    }

    return healthChannel
  }

  private fun connectChannel(deviceId: DeviceIdentifier) {
    val channel = createChannel(deviceId)
    if (channel == null) {
      BLog.d(TAG, "Skipping health channel connect for $deviceId - no shared DWA channel")
      return
    }

    // The replaced channel (metadata is emitted on every link callback) is disconnected, so only
    // one health channel stays registered on the shared DWA channel.
    val (scope, previous) = synchronized(lock) { coroutineScope to channels.put(deviceId, channel) }
    // When monitoring is stopped the scope is null and no connect is attempted.
    scope?.launch {
      try {
        previous?.disconnect()
        channel.connect()
      } catch (e: Exception) {
        BLog.e(TAG, "Failed to connect health channel for $deviceId", e)
        synchronized(lock) {
          // This identity check keeps a newer channel for the same device from being removed by an
          // older channel's failure.
          if (channels[deviceId] === channel) {
            channels.remove(deviceId)
            healthStates.remove(deviceId)
          }
        }
      }
    }
  }

  private fun disconnectChannel(deviceId: DeviceIdentifier) {
    val channel =
        synchronized(lock) { channels.remove(deviceId).also { healthStates.remove(deviceId) } }
    if (channel == null) return

    val scope =
        synchronized(lock) { coroutineScope }
    scope?.launch {
      try {
        channel.disconnect()
      } catch (e: Exception) {
        BLog.e(TAG, "Error disconnecting health channel for $deviceId", e)
      }
    }

    BLog.d(TAG, "Health channel disconnected for $deviceId")
  }

  private fun handleForcedShutdown(deviceId: DeviceIdentifier, reason: SessionEndReason) {
    // The snapshot lets listeners register or unregister from inside the callback.
    val listenersCopy =
        synchronized(lock) { listeners.toList() }

    for (listener in listenersCopy) {
      listener.onForcedShutdown(deviceId, reason)
    }
  }

  private fun handleHealthUpdate(
      deviceId: DeviceIdentifier,
      thermalLevel: ThermalLevel,
      peakPowerLevel: PeakPowerLevel,
  ) {
    val listenersCopy: List<HealthListener>
    val isCritical: Boolean

    synchronized(lock) {
      val newState = HealthState(thermalLevel, peakPowerLevel)

      healthStates[deviceId] = newState

      val deviceState = DeviceState(thermalLevel = thermalLevel)
      val sf = getOrCreateStateFlow(deviceId)
      val changed = sf.value != deviceState
      sf.value = deviceState

      // DeviceState carries only the thermal level, so `changed` tracks thermal changes alone.
      // Repeated CRITICAL updates notify once. A switch to peak power SHUTDOWN while the thermal
      // level stays the same does not notify.
      isCritical =
          (thermalLevel >= ThermalLevel.CRITICAL || peakPowerLevel == PeakPowerLevel.SHUTDOWN) &&
              changed
      // Listeners are copied under the lock and called after it is released, so listener code
      // never runs while holding the lock. Listeners may also add or remove listeners during
      // dispatch without touching the list being iterated.
      listenersCopy = listeners.toList()
    }

    // Critical health event fires when DeviceState changes to critical
    if (isCritical) {
      for (listener in listenersCopy) {
        listener.onHealthCritical(deviceId, thermalLevel, peakPowerLevel)
      }
    }
  }

  private companion object {
    private const val TAG = "DAT:DeviceHealthManager"
  }
}
