package com.meta.wearable.dat.core.session

import com.facebook.debug.log.BLog
import com.facebook.wearable.common.concurrency.coroutines.WearableCoroutineScopes
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.meta.wearable.dat.core.internal.health.DeviceHealthManager
import com.meta.wearable.dat.core.internal.health.HealthListener
import com.meta.wearable.dat.core.internal.health.PeakPowerLevel
import com.meta.wearable.dat.core.internal.session.ConnectionTelemetry
import com.meta.wearable.dat.core.internal.session.DwaCapabilityChannel
import com.meta.wearable.dat.core.internal.session.DwaHeartbeatMonitor
import com.meta.wearable.dat.core.internal.session.SessionError
import com.meta.wearable.dat.core.internal.session.SessionHandle
import com.meta.wearable.dat.core.internal.session.SessionManager
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceCompatibility
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.ThermalLevel
import com.meta.wearable.dat.dwa.protos.HeartbeatEvent
import com.meta.wearable.dat.dwa.protos.SessionEndReason
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A session with a single device. Manages the session lifecycle and the capabilities attached to
 * it.
 */
class DeviceSession
internal constructor(
    internal val device: DeviceIdentifier,
    internal val sessionId: String,
    private val coroutineScope: CoroutineScope,
    private val sessionManager: SessionManager,
    private val onStopped: (DeviceIdentifier) -> Unit,
    private val healthManager: DeviceHealthManager? = null,
    private val connectionTelemetry: ConnectionTelemetry = ConnectionTelemetry(device),
    deviceInfo: StateFlow<Device> = MutableStateFlow(Device("")),
) {
  /**
   * Each instance gets a fresh random sessionId and its own IO-dispatched scope.
   */
  internal constructor(
      device: DeviceIdentifier,
      sessionManager: SessionManager,
      onStopped: (DeviceIdentifier) -> Unit,
      healthManager: DeviceHealthManager? = null,
      connectionTelemetry: ConnectionTelemetry = ConnectionTelemetry(device),
      deviceInfo: StateFlow<Device> = MutableStateFlow(Device("")),
  ) : this(
      device = device,
      sessionId = UUID.randomUUID().toString(),
      coroutineScope = WearableCoroutineScopes.applicationScope(WearableDispatchers.io()),
      sessionManager = sessionManager,
      onStopped = onStopped,
      healthManager = healthManager,
      connectionTelemetry = connectionTelemetry,
      deviceInfo = deviceInfo,
  )

  private companion object {
    private const val TAG = "DAT:CORE:DeviceSession"
  }

  /**
   * Guards _state transitions, capabilities, sessionHandle and the monitor jobs.
   */
  private val lock = Any()

  /** Health monitor for tracking heartbeat events from the device. */
  internal val heartbeatMonitor = DwaHeartbeatMonitor(coroutineScope)

  // Underlying session handle from SessionManager
  private var sessionHandle: SessionHandle? = null

  private var sessionStateJob: Job? = null
  private var sessionErrorJob: Job? = null

  /** Health listener to detect critical device conditions. */
  private val healthListener: HealthListener by lazy {
    // A single lazy instance is used, so removeListener in beginStopLocked receives the same
    // object that was added.
    object : HealthListener {
      override fun onHealthCritical(
          deviceId: DeviceIdentifier,
          thermalLevel: ThermalLevel,
          peakPowerLevel: PeakPowerLevel,
      ) {
        handleHealthCritical(deviceId, thermalLevel, peakPowerLevel)
      }

      override fun onForcedShutdown(deviceId: DeviceIdentifier, reason: SessionEndReason) {
        handleForcedShutdown(deviceId, reason)
      }
    }
  }

  // Backing state
  private val _state = MutableStateFlow(DeviceSessionState.IDLE)
  val state: StateFlow<DeviceSessionState> = _state.asStateFlow()

  /**
   * With DROP_OLDEST, tryEmit never fails or suspends. A 17th error pending for a slow collector
   * drops the oldest one. There is no replay, so late subscribers miss earlier errors.
   */
  private val _errors =
      MutableSharedFlow<DeviceSessionError>(
          extraBufferCapacity = 16, // Buffer up to 16 errors
          onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )
  val errors: SharedFlow<DeviceSessionError> = _errors.asSharedFlow()

  private val capabilities = mutableMapOf<KClass<*>, Closeable>()
  /**
   * Maps a capability KClass to the [CapabilityFactory] that was registered for it. Populated via
   * [registerCapabilityFactory].
   */
  private val capabilityFactories = mutableMapOf<KClass<*>, CapabilityFactory<*, *>>()

  internal fun getOrCreateDwaChannel(): DwaCapabilityChannel? =
      sessionManager.getOrCreateDwaChannel(device)

  /** Registers a [CapabilityFactory] for the given capability type. */
  internal fun <T : Any> registerCapabilityFactory(type: KClass<T>, factory: CapabilityFactory<*, T>) {
    // The first registration for a type wins, and later factories for the same type are ignored.
    if (capabilityFactories[type] == null) {
      capabilityFactories[type] = factory
    }
  }

  /**
   * Returns null both when nothing is stored and when the stored object is not a T.
   */
  internal fun <T : Any> getCapability(type: KClass<T>): T? {
    synchronized(lock) {
      @Suppress("UNCHECKED_CAST")
      return capabilities[type] as? T
    }
  }

  @Throws(IOException::class)
  internal fun <T : Any> removeCapabilityByType(type: KClass<T>): DatResult<Unit, DeviceSessionError> {
    val toClose: Closeable
    synchronized(lock) {
      if (_state.value == DeviceSessionState.STOPPED) {
        return DatResult.failure(DeviceSessionError.SESSION_ALREADY_STOPPED)
      }

      if (_state.value == DeviceSessionState.IDLE) {
        return DatResult.failure(DeviceSessionError.SESSION_IDLE)
      }

      // The entry is removed under the lock but closed outside it. If close() throws IOException,
      // the capability has already been removed.
      toClose = capabilities[type]
          ?: return DatResult.failure(DeviceSessionError.CAPABILITY_NOT_FOUND)
      capabilities.remove(type)
    }
    toClose.close()
    return DatResult.success(Unit)
  }

  internal fun <T : Any> addCapabilityByType(
      type: KClass<T>,
      config: Any,
  ): DatResult<T, DeviceSessionError> {
    synchronized(lock) {
      if (_state.value == DeviceSessionState.STOPPED)
          return DatResult.failure(DeviceSessionError.SESSION_ALREADY_STOPPED)
      if (_state.value == DeviceSessionState.IDLE)
          return DatResult.failure(DeviceSessionError.SESSION_IDLE)
      // Any other state, such as STARTING or STOPPING, is reported as SESSION_ALREADY_STOPPED.
      if (_state.value != DeviceSessionState.STARTED)
          return DatResult.failure(DeviceSessionError.SESSION_ALREADY_STOPPED)
      if (capabilities.containsKey(type))
          return DatResult.failure(DeviceSessionError.CAPABILITY_ALREADY_ADDED)

      val factory =
          capabilityFactories[type]
              ?: return DatResult.failure(DeviceSessionError.UNEXPECTED_ERROR)

      @Suppress("UNCHECKED_CAST")
      val typedFactory = factory as CapabilityFactory<*, T>
      // The factory runs while the lock is held. A result that is not Closeable is not stored and
      // the call fails.
      val capability = typedFactory.create(this, config)
      val closeableCapability =
          capability as? Closeable
              ?: run {
                BLog.e(TAG, "Factory produced a capability without terminal lifecycle support: $type")
                return DatResult.failure(DeviceSessionError.UNEXPECTED_ERROR)
              }
      capabilities[type] = closeableCapability
      return DatResult.success(capability)
    }
  }

  /**
   * Directly store a capability in the session registry, without any state checks or factory
   * lookup.
   */
  internal fun addCapability(type: KClass<*>, capability: Closeable) {
    // An existing entry for the type is replaced without being closed.
    synchronized(lock) { capabilities[type] = capability }
  }

  internal fun removeCapability(type: KClass<*>) {
    synchronized(lock) { capabilities.remove(type) }
  }

  /**
   * Start the session. This will attempt to connect to the device asynchronously.
   *
   * If the session is not idle, this method has no effect.
   */
  fun start() {
    // Guard: only start from IDLE state
    synchronized(lock) {
      if (_state.value != DeviceSessionState.IDLE) {
        BLog.d(TAG, "start() called in state ${_state.value}, ignoring")
        return
      }
      // Any leftover STOP flow is cancelled so it does not overlap the new CONNECT flow.
      connectionTelemetry.flowDidCancel(ConnectionTelemetry.Flow.STOP)
      connectionTelemetry.flowDidBegin(ConnectionTelemetry.Flow.CONNECT)
      // A pre-flight failure leaves the state IDLE, so start() can be called again once the device
      // is eligible.
      connectPreflightFailureReason()?.let { reason ->
        BLog.w(TAG, "start() pre-flight failed for device $device: $reason")
        connectionTelemetry.flowDidFail(ConnectionTelemetry.Flow.CONNECT, reason = reason)
        _errors.tryEmit(DeviceSessionError.NO_ELIGIBLE_DEVICE)
        return
      }
      BLog.d(TAG, "Starting session for device $device")
      _state.value = DeviceSessionState.STARTING
    }
    // Connecting runs off the caller's thread. Races with stop() are resolved by the state checks
    // inside connectToDevice.
    coroutineScope.launch { connectToDevice() }
  }

  /**
   * Stop the session. This will tear down the session and clean up any resources.
   *
   * If the session is already stopped or stopping, this method has no effect.
   */
  fun stop() {
    // stop() also works from IDLE or STARTING. Either way the session ends in STOPPED and is
    // single-use from then on.
    val pending =
        synchronized(lock) {
          if (_state.value == DeviceSessionState.STOPPED ||
              _state.value == DeviceSessionState.STOPPING) {
            BLog.d(TAG, "stop() called in state ${_state.value}, ignoring")
            return
          }
          BLog.d(TAG, "Stopping session for device $device")
          // Cancel any in-progress CONNECT first, then begin the STOP flow.
          connectionTelemetry.flowDidCancel(ConnectionTelemetry.Flow.CONNECT)
          connectionTelemetry.flowDidBegin(ConnectionTelemetry.Flow.STOP)
          beginStopLocked()
        }
    finishStop(pending)
  }

  /**
   * Transition to [DeviceSessionState.STOPPED] and detach dependents. Must be called while holding
   * [lock]; call [finishStop] with the result after releasing the lock.
   */
  private fun beginStopLocked(): Pair<List<Closeable>, SessionHandle?> {
    // STOPPING and then STOPPED are both set while holding the lock. Every other entry point
    // treats either state as "already stopping", so teardown runs once per path that finds
    // neither.
    _state.value = DeviceSessionState.STOPPING

    heartbeatMonitor.stop()

    // Detach all capabilities; they are closed in finishStop once the lock is released.
    val capsToClose = capabilities.values.toList()
    capabilities.clear()
    if (capsToClose.isNotEmpty()) {
      connectionTelemetry.markFlowPoint(ConnectionTelemetry.Flow.STOP, reason = "stop_capabilities")
    }

    // These jobs are cancelled under the lock so no further handle state or errors are processed
    // after teardown.
    sessionStateJob?.cancel()
    sessionStateJob = null
    sessionErrorJob?.cancel()
    sessionErrorJob = null

    val handle = sessionHandle
    sessionHandle = null

    // The onStopped callback runs while the lock is held, before the state becomes STOPPED.
    onStopped(device)
    _state.value = DeviceSessionState.STOPPED
    connectionTelemetry.flowDidSucceed(ConnectionTelemetry.Flow.STOP)
    healthManager?.removeListener(healthListener)

    // Cancel coroutine scope
    coroutineScope.cancel()

    return capsToClose to handle
  }

  /**
   * Closes the detached capabilities, then stops the [SessionManager] handle. Called without
   * holding [lock].
   */
  private fun finishStop(pending: Pair<List<Closeable>, SessionHandle?>) {
    // The lock is released by now, so capability close() and handle stop() never block other
    // threads waiting on the lock.
    val (capsToClose, handle) = pending
    for (cap in capsToClose) {
      try {
        // A failing close is logged and skipped, so the remaining capabilities and the handle are
        // still shut down.
        cap.close()
      } catch (e: Exception) {
        BLog.e(TAG, "Error closing capability: ${e.message}")
      }
    }
    // The handle is stopped only after every capability is closed, so capabilities close while the
    // underlying session is still up.
    handle?.stop()
  }

  /**
   * Device-level start sequence. Establishes the DAT session owned by [SessionManager] and, if a
   * [DeviceHealthManager] was provided, registers a listener for critical device condition events.
   *
   * The health listener is removed in [beginStopLocked].
   */
  private fun connectToDevice() {
    // Register the health listener under the lock so it cannot race with beginStopLocked(),
    // which removes it.
    synchronized(lock) {
      // The listener is only added if teardown has not started. Otherwise beginStopLocked has
      // already run its removeListener and would never remove it.
      val currentState = _state.value
      if (currentState != DeviceSessionState.STOPPED &&
          currentState != DeviceSessionState.STOPPING) {
        healthManager?.addListener(healthListener)
      }
    }

    try {
      val handle =
          sessionManager.startSession(
              device,
              { handleExternalTermination() },
              { heartbeat: HeartbeatEvent ->
                heartbeatMonitor.onHeartbeatReceived(heartbeat)
              })
      // If stop() ran while startSession was in progress, beginStopLocked saw no handle, so this
      // late handle is stopped here and never stored.
      synchronized(lock) {
        val currentState = _state.value
        if (currentState == DeviceSessionState.STOPPED ||
            currentState == DeviceSessionState.STOPPING) {
          handle.stop()
          return
        }
        sessionHandle = handle
      }
      monitorSessionState(handle)
      monitorDeviceSessionErrors(handle)
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to start session for device $device: ${e.message}")
      _errors.tryEmit(DeviceSessionError.UNEXPECTED_ERROR)
      connectionTelemetry.flowDidFail(ConnectionTelemetry.Flow.CONNECT, reason = "start_error_generic")
      // A failed start tears the session down to STOPPED. Because start() needs IDLE, this
      // instance cannot be started again. A stop() that already ran has done the teardown.
      val pending =
          synchronized(lock) {
            if (_state.value == DeviceSessionState.STOPPED ||
                _state.value == DeviceSessionState.STOPPING) {
              return
            }
            beginStopLocked()
          }
      finishStop(pending)
    }
  }

  /**
   * The checks run in order: missing metadata, then compatibility, then link state. The first
   * failure's string becomes the telemetry reason.
   */
  private fun connectPreflightFailureReason(): String? {
    val metadata = sessionManager.getDeviceMetadata(device)
        ?: return "no_device"
    if (metadata.compatibility != DeviceCompatibility.COMPATIBLE) {
      return "incompatible_device"
    }
    if (metadata.linkState != LinkState.CONNECTED) {
      return "device_disconnected"
    }
    return null
  }

  /** Telemetry flow and failure reason for a session error, or null if it is not reported. */
  private fun connectionFailureFor(error: SessionError): Pair<ConnectionTelemetry.Flow, String>? =
      when (error) {
        SessionError.START_ERROR_GENERIC -> ConnectionTelemetry.Flow.CONNECT to "start_error_generic"
        SessionError.START_ERROR_UNAUTHORIZED -> ConnectionTelemetry.Flow.CONNECT to "start_error_unauthorized"
        SessionError.START_ERROR_DEVICE_UNAVAILABLE ->
            ConnectionTelemetry.Flow.CONNECT to "start_error_device_unavailable"
        SessionError.START_ERROR_DAT_APP_ON_THE_GLASSES_UPDATE_REQUIRED ->
            ConnectionTelemetry.Flow.CONNECT to "dat_app_update_required"
        SessionError.START_ERROR_DWA_UNAVAILABLE -> ConnectionTelemetry.Flow.CONNECT to "dwa_unavailable"
        SessionError.STOP_ERROR_GENERIC -> ConnectionTelemetry.Flow.STOP to "stop_error_generic"
        SessionError.STOP_ERROR_SESSION_UNAVAILABLE ->
            ConnectionTelemetry.Flow.STOP to "stop_error_session_unavailable"
        SessionError.PAUSE_ERROR_GENERIC,
        SessionError.PAUSE_ERROR_INVALID_STATE,
        SessionError.PAUSE_ERROR_SESSION_UNAVAILABLE,
        SessionError.RESUME_ERROR_GENERIC,
        SessionError.RESUME_ERROR_INVALID_STATE,
        SessionError.RESUME_ERROR_SESSION_UNAVAILABLE -> null
      }

  /** Maps an internal SessionError to the public DeviceSessionError. */
  private fun mapToPublicError(error: SessionError): DeviceSessionError =
      when (error) {
        SessionError.START_ERROR_GENERIC -> DeviceSessionError.UNEXPECTED_ERROR
        SessionError.START_ERROR_UNAUTHORIZED -> DeviceSessionError.CAPABILITY_DENIED
        SessionError.START_ERROR_DEVICE_UNAVAILABLE -> DeviceSessionError.NO_ELIGIBLE_DEVICE
        SessionError.START_ERROR_DAT_APP_ON_THE_GLASSES_UPDATE_REQUIRED ->
            DeviceSessionError.DAT_APP_ON_THE_GLASSES_UPDATE_REQUIRED
        SessionError.START_ERROR_DWA_UNAVAILABLE -> DeviceSessionError.DWA_UNAVAILABLE
        SessionError.STOP_ERROR_GENERIC -> DeviceSessionError.UNEXPECTED_ERROR
        SessionError.STOP_ERROR_SESSION_UNAVAILABLE -> DeviceSessionError.SESSION_ENDED_BY_DEVICE
        SessionError.PAUSE_ERROR_GENERIC -> DeviceSessionError.UNEXPECTED_ERROR
        SessionError.PAUSE_ERROR_INVALID_STATE -> DeviceSessionError.UNEXPECTED_ERROR
        SessionError.PAUSE_ERROR_SESSION_UNAVAILABLE -> DeviceSessionError.SESSION_ENDED_BY_DEVICE
        SessionError.RESUME_ERROR_GENERIC -> DeviceSessionError.UNEXPECTED_ERROR
        SessionError.RESUME_ERROR_INVALID_STATE -> DeviceSessionError.UNEXPECTED_ERROR
        SessionError.RESUME_ERROR_SESSION_UNAVAILABLE -> DeviceSessionError.SESSION_ENDED_BY_DEVICE
      }

  /** Handles critical health events for this device. Called by the scoped HealthListener. */
  private fun handleHealthCritical(
      deviceId: DeviceIdentifier,
      thermalLevel: ThermalLevel,
      peakPowerLevel: PeakPowerLevel,
  ) {
    // The health manager may report other devices, and those events are ignored.
    if (deviceId != device) return

    synchronized(lock) {
      val currentState = _state.value
      if (currentState == DeviceSessionState.STOPPED ||
          currentState == DeviceSessionState.STOPPING) {
        return
      }

      // Map to public DeviceSessionError - ensure no internal details leak
      val errorType =
          when {
            // Peak power takes precedence. For example, SHUTDOWN together with thermal EMERGENCY
            // emits PEAK_POWER_SHUTDOWN. The thermal checks rely on ThermalLevel's ordering,
            // testing the highest level first.
            peakPowerLevel == PeakPowerLevel.SHUTDOWN ->
                DeviceSessionError.PEAK_POWER_SHUTDOWN
            thermalLevel >= ThermalLevel.EMERGENCY ->
                DeviceSessionError.THERMAL_EMERGENCY
            thermalLevel >= ThermalLevel.CRITICAL ->
                DeviceSessionError.THERMAL_CRITICAL
            else -> return // Not actually critical
          }

      // A critical health event is only reported, and the session keeps running.
      BLog.w(TAG, "Health critical for $deviceId: $errorType")
      _errors.tryEmit(errorType)
    }
  }

  /** The glasses ended the session for [reason]: reported as its public error, then stopped. */
  private fun handleForcedShutdown(deviceId: DeviceIdentifier, reason: SessionEndReason) {
    if (deviceId != device) return
    BLog.w(TAG, "Forced shutdown of $deviceId: $reason")
    handleExternalTermination(mapSessionEndReason(reason))
  }

  /** Maps internal SessionEndReason to public DeviceSessionError (sanitizes internal details). */
  private fun mapSessionEndReason(reason: SessionEndReason): DeviceSessionError {
    return when (reason) {
      SessionEndReason.SESSION_END_REASON_THERMAL_CRITICAL ->
          DeviceSessionError.THERMAL_CRITICAL
      SessionEndReason.SESSION_END_REASON_THERMAL_EMERGENCY ->
          DeviceSessionError.THERMAL_EMERGENCY
      // A thermal shutdown is reported as THERMAL_EMERGENCY, since the public error has no
      // separate shutdown value.
      SessionEndReason.SESSION_END_REASON_THERMAL_SHUTDOWN -> DeviceSessionError.THERMAL_EMERGENCY
      SessionEndReason.SESSION_END_REASON_PEAK_POWER_CRITICAL ->
          DeviceSessionError.PEAK_POWER_SHUTDOWN
      SessionEndReason.SESSION_END_REASON_BATTERY_LOW -> DeviceSessionError.BATTERY_CRITICAL
      // All other reasons map to a generic ended error
      else -> DeviceSessionError.SESSION_ENDED_BY_DEVICE
    }
  }

  /**
   * Monitor session state from the session handle. Stops this session once the underlying session
   * is actually closed (not just requested to close).
   */
  private fun monitorSessionState(handle: SessionHandle) {
    sessionStateJob =
        coroutineScope.launch {
          handle.state.collect { sessionState ->
            when (sessionState) {
              // When this side initiated the stop, the state is already STOPPING or STOPPED and
              // this is a no-op. Otherwise the session is torn down here.
              SessionState.STOPPED -> {
                val pending =
                    synchronized(lock) {
                      if (_state.value == DeviceSessionState.STOPPED ||
                          _state.value == DeviceSessionState.STOPPING) {
                        null
                      } else {
                        BLog.d(
                            TAG,
                            "Session actually closed for device $device, stopping DeviceSession",
                        )
                        beginStopLocked()
                      }
                    }
                pending?.let { finishStop(it) }
              }
              SessionState.STARTED -> {
                synchronized(lock) {
                  // STARTED is only accepted from STARTING, so a late event cannot revive a
                  // stopping session.
                  if (_state.value == DeviceSessionState.STARTING) {
                    _state.value = DeviceSessionState.STARTED
                  }
                }
                connectionTelemetry.flowDidSucceed(ConnectionTelemetry.Flow.CONNECT)
              }
              else -> {}
            }
          }
        }
  }

  /** Monitor device-level session errors from the session handle. */
  private fun monitorDeviceSessionErrors(handle: SessionHandle) {
    // Unconfined: an error is published as it is emitted, before the handle close that follows an
    // ending error tears this session down and cancels the collector.
    sessionErrorJob =
        coroutineScope.launch(Dispatchers.Unconfined) {
          handle.errors.collect { error ->
            connectionFailureFor(error)?.let { (flow, reason) ->
              connectionTelemetry.flowDidFail(flow, reason = reason)
            }
            // Every error is published, including pause and resume errors that
            // connectionFailureFor keeps out of telemetry.
            _errors.tryEmit(mapToPublicError(error))
          }
        }
  }

  /** Handles external session termination (e.g. device disconnected, app removed). */
  private fun handleExternalTermination(
      error: DeviceSessionError = DeviceSessionError.SESSION_ENDED_BY_DEVICE
  ) {
    val pending =
        synchronized(lock) {
          val currentState = _state.value
          if (currentState == DeviceSessionState.STOPPED ||
              currentState == DeviceSessionState.STOPPING) {
            return
          }
          BLog.d(TAG, "Session externally terminated for device $device")
          // The error is emitted before teardown begins, while the state is still the pre-stop
          // one.
          _errors.tryEmit(error)
          beginStopLocked()
        }
    finishStop(pending)
  }
}
