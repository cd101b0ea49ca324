package com.meta.wearable.dat.core.internal.session

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.TypedBuffer
import com.meta.coreux.session.proto.MessageType
import com.meta.coreux.session.proto.SessionPause
import com.meta.coreux.session.proto.SessionPauseRequest
import com.meta.coreux.session.proto.SessionPauseResponse
import com.meta.coreux.session.proto.SessionResume
import com.meta.coreux.session.proto.SessionResumeRequest
import com.meta.coreux.session.proto.SessionResumeResponse
import com.meta.coreux.session.proto.SessionStartRequest
import com.meta.coreux.session.proto.SessionStartResponse
import com.meta.coreux.session.proto.SessionStop
import com.meta.coreux.session.proto.SessionStopRequest
import com.meta.coreux.session.proto.SessionStopResponse
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.dat.core.internal.device.DeviceManager
import com.meta.wearable.dat.core.internal.device.LeaseAuditTracker
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics
import com.meta.wearable.dat.core.internal.version.VersionData
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.dwa.protos.HeartbeatEvent
import java.io.Closeable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class SessionChannel(
    val deviceManager: DeviceManager,
    val device: DeviceIdentifier,
    val datSession: DATSession,
    private val minDWAVersion: String = VersionData.MIN_DWA_VERSION,
    // Receives buffers of message types that are not handled here.
    val onUnsupportedMessageType: (TypedBuffer) -> Unit,
    private val onSessionRunning: () -> Unit = {},
    private val onDeactivated: () -> Unit = {},
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    // Clock returning elapsed real time in milliseconds since boot on the mobile device.
    private val elapsedRealtimeMs: () -> Long = { android.os.SystemClock.elapsedRealtime() },
    private val onHeartbeat: ((HeartbeatEvent) -> Unit)? = null,
) {
  companion object {
    private const val TAG = "DAT:CORE:SessionChannel"
    const val REMOTE_SESSION_SERVICE = 7009

    // DWA readiness probe constants
    private const val DWA_PROBE_INITIAL_DELAY_MS = 1000L
    private const val DWA_PROBE_ATTEMPT_TIMEOUT_MS = 1000L
    private const val DWA_PROBE_RETRY_DELAY_MS = 1000L
    private const val DWA_PROBE_STARTUP_WINDOW_MS = 15_000L

    /**
     * Parses a semantic version string into a list of integer components. Returns null if any
     * component is non-numeric.
     */
    private fun parse(s: String): List<Int>? =
        s.split(".").map { it.toIntOrNull() ?: return null }

    /**
     * Checks if the DWA version meets the minimum required version.
     *
     * @param dwaVersion The version string reported by DWA
     * @param minVersion The minimum required version
     * @return true if dwaVersion >= minVersion
     */
    internal fun isDwaVersionSufficient(dwaVersion: String, minVersion: String): Boolean {
      // A version that does not parse fails the check. An empty string splits into one empty part
      // and fails too.
      val dwa = parse(dwaVersion) ?: return false
      val min = parse(minVersion) ?: return false
      // Missing trailing parts count as 0 and parts compare as numbers, so "1.2" meets "1.2.0" and
      // "1.10" beats "1.9". The first part that differs decides the result.
      for (i in 0 until maxOf(dwa.size, min.size)) {
        val dwaPart = dwa.getOrElse(i) { 0 }
        val minPart = min.getOrElse(i) { 0 }
        if (dwaPart != minPart) return dwaPart > minPart
      }
      // All parts are equal, so the minimum is met exactly.
      return true
    }
  }

  private var channel: LocalChannel? = null
  private var sharedDwaChannel: DwaCapabilityChannel? = null
  private var heartbeatRegistration: Closeable? = null
  // SupervisorJob keeps one failing child from cancelling the scope. The scope is cancelled only
  // in tryDeactivate and is never recreated, so anything launched after that is cancelled at once.
  private val coroutineScope = CoroutineScope(SupervisorJob() + dispatcher)
  private val lock = Object() // Lock for thread-safe channel access
  // Read and written only under lock. It starts true and only tryDeactivate sets it false, so once
  // deactivated the channel never becomes usable again.
  private var isActive = true // Flag to track if channel is still valid
  private var sessionLinkLease: Subscription? = null // LOW priority link lease for session channel

  // At most one probe runs at a time. Starting a new one cancels the previous job.
  private var dwaProbeJob: Job? = null

  /**
   * Check if the channel is active (not deactivated).
   *
   * @return true if the channel can still be used
   */
  private fun checkActive(): Boolean = synchronized(lock) { isActive }

  /**
   * Attempts a single DWA readiness probe with its own callbacks. Called internally during the
   * startup window.
   *
   * @return true if the probe succeeded (received capability or stats), false otherwise
   */
  private suspend fun attemptDwaReadinessProbe(): Boolean {
    // CompletableDeferred keeps only the first completion. A later onError cannot undo a
    // capability or stats reply that already arrived.
    val probeResult = CompletableDeferred<Boolean>()
    // This is null once deactivated. The shared channel is owned by this class, so the probe only
    // registers on it and never closes it.
    val dwaChannel = getOrCreateSharedDwaChannel() ?: return false

    // Register temporary callbacks for this attempt
    val registration =
        dwaChannel.registerCallbacks(
            responseCallback = { probeResult.complete(true) },
            eventCallback = { probeResult.complete(true) },
            errorCallback = { probeResult.complete(false) },
        )

    // The early return inside try still runs finally, so the temporary registration is closed on
    // every path.
    return try {
      dwaChannel.open()

      // Send capability query and handle failure
      if (!dwaChannel.sendCapabilityQuery()) {
        return false
      }

      // Wait for success with timeout
      val result =
          withTimeoutOrNull(DWA_PROBE_ATTEMPT_TIMEOUT_MS) {
            probeResult.await()
          }

      // withTimeoutOrNull gives null after 1000 ms with no callback, and that counts as a failed
      // attempt.
      result ?: false
    } catch (e: CancellationException) {
      // Re-throw cancellation to properly handle coroutine cancellation
      throw e
    } catch (e: Exception) {
      BLog.w(TAG, "DWA probe attempt failed", e)
      false
    } finally {
      // Always close the registration to prevent callback leaks,
      // even if sendCapabilityQuery() throws
      registration.close()
    }
  }

  /**
   * Deactivates the channel and cleans up resources. Once deactivated, all operations on this
   * channel will be ignored. This method is thread-safe and idempotent.
   */
  internal fun deactivate() {
    // Only the call that flips isActive runs onDeactivated. Listeners therefore hear about
    // deactivation once, even when close, error and explicit calls race.
    if (tryDeactivate()) {
      onDeactivated()
    }
  }

  /**
   * Helper function that attempts to deactivate the channel and cleans up resources.
   *
   * @return true if deactivation succeeded, false if already deactivated
   */
  private fun tryDeactivate(): Boolean {
    synchronized(lock) {
      if (isActive) {
        isActive = false
        // This cancels the readiness probe and any other work in the scope. The scope cannot
        // launch anything afterwards.
        coroutineScope.cancel()
        dwaProbeJob = null
        // isActive is already false here. If closing triggers the onClosed or onError handlers,
        // they return without reconnecting or reporting.
        channel?.close()
        channel = null
        heartbeatRegistration?.close()
        heartbeatRegistration = null
        sharedDwaChannel?.close()
        sharedDwaChannel = null
        // Release session link lease when channel is deactivated
        sessionLinkLease?.dispose()
        sessionLinkLease = null
        return true
      }
      return false
    }
  }

  // Retries a capability query on the shared DWA channel after a session starts. The outcome is
  // only logged; session state never changes here.
  private fun startDwaReadinessProbe(sessionId: String) {
    synchronized(lock) {
      if (!isActive) return

      dwaProbeJob?.cancel()

      dwaProbeJob =
          coroutineScope.launch {
            // The 15 s window starts after the 1 s initial delay. A DWA that never answers costs
            // up to 1 s of timeout plus 1 s of retry delay per attempt, so it gets about 8
            // attempts.
            delay(DWA_PROBE_INITIAL_DELAY_MS)
            // The default clock is elapsedRealtime, which wall-clock changes do not move, so the
            // window cannot be stretched or cut short.
            val startTime = elapsedRealtimeMs()

            // Retry the probe until it succeeds or the startup window elapses
            while (elapsedRealtimeMs() - startTime < DWA_PROBE_STARTUP_WINDOW_MS) {
              if (attemptDwaReadinessProbe()) {
                BLog.i(TAG, "DWA readiness probe succeeded for session $sessionId")
                return@launch
              }
              delay(DWA_PROBE_RETRY_DELAY_MS)
            }
            BLog.w(TAG, "DWA readiness probe timed out for session $sessionId")
          }
    }
  }

  /** Handle channel closed event. */
  private fun handleLocalChannelClosed() {
    BLog.i(TAG, "onClosed: Channel closed")
    // Only a STARTED session tries to reopen. A session in any other state is torn down when the
    // channel closes.
    if (datSession.state.value == DeviceSessionState.STARTED) {
      synchronized(lock) {
        if (!isActive) {
          BLog.d(TAG, "onClosed: Ignoring - channel already deactivated")
          return
        }
        // Clearing the reference makes getChannel open a new channel instead of returning the
        // closed one.
        channel = null
      }
      BLog.i(TAG, "onClosed: Session still running, attempting channel reconnect")
      // The new channel gets fresh handlers, so its own later close comes back into this method.
      val newChannel = getChannel()
      if (newChannel != null) {
        BLog.i(TAG, "onClosed: Channel reconnected on remaining transport")
        return
      }
      BLog.w(TAG, "onClosed: Channel reconnect failed")
    }
    // Reached when the session is not STARTED or reconnecting failed. tryDeactivate lets only the
    // first of close, error or explicit deactivate do the teardown.
    if (!tryDeactivate()) {
      BLog.d(TAG, "onClosed: Ignoring - channel already deactivated")
      return
    }
    onDeactivated()
    // A session already STOPPED needs no error. Otherwise it is failed with the generic start
    // error.
    if (datSession.state.value != DeviceSessionState.STOPPED) {
      BLog.i(TAG, "onClosed: Stopping DAT Session")
      datSession.processError(SessionError.START_ERROR_GENERIC)
    }
  }

  /** Handle channel error event. */
  private fun handleLocalChannelError(error: ProtocolException) {
    BLog.e(TAG, "onError: Received error ${error.error}: ${error.message}")
    if (!tryDeactivate()) {
      BLog.d(TAG, "onError: Ignoring - channel already deactivated")
      return
    }
    onDeactivated()
    // Metadata may be null here, and then the error is logged without firmware info.
    val deviceInfo = deviceManager.getDeviceMetadata(device)?.firmwareInfo
    logSessionError(
        device = device,
        sessionId = datSession.id,
        sessionState = datSession.state.value,
        datError =
            DatErrorAnalytics.fromDatError(DeviceSessionError.UNEXPECTED_ERROR)
                .withInternalError("Channel error: ${error.message}"),
        glassesDeviceInfo = deviceInfo,
        previousState = datSession.state.value,
        dwaVersionName = datSession.dwaVersionName.value,
        dwaVersionCode = datSession.dwaVersionCode.value,
    )
    if (datSession.state.value != DeviceSessionState.STOPPED) {
      BLog.e(TAG, "onError: Stopping DAT Session")
      datSession.processError(SessionError.START_ERROR_GENERIC)
    }
  }

  /**
   * Handle a message received from the glasses.
   *
   * @param buffer The received message buffer
   */
  private fun handleLocalChannelReceived(buffer: TypedBuffer) {
    if (!checkActive()) {
      BLog.d(TAG, "Ignoring buffer ${buffer.type} - channel deactivated")
      return
    }

    // Types are matched against MessageType ordinals. Reordering that enum changes which wire type
    // each branch handles.
    val type = buffer.type
    if (type == MessageType.SESSION_START_RESPONSE.ordinal) {
      val response = SessionStartResponse.parseFrom(buffer.bytes)
      when (response.status) {
        SessionStartResponse.Status.SUCCESS -> {
          // DAM-first: glasses should always report a DAT DWA version on session start.
          // A missing or sub-minimum DWA version triggers a DAT app update request.
          when (response.dwaLaunchStatus) {
            // Both launch statuses below are only logged. The version check after this when still
            // decides whether the session starts.
            SessionStartResponse.DwaLaunchStatus.DWA_SKIPPED_GATE_DISABLED -> {
              val msg =
                  "DAM requested but skipped on glasses " +
                      "— reason=DWA_SKIPPED_GATE_DISABLED " +
                      "gate=enable_dwa"
              BLog.e(TAG, msg)
              val deviceInfo = deviceManager.getDeviceMetadata(device)?.firmwareInfo
              // takeIf maps the proto defaults (empty name, zero code) to null, so an unset
              // version is not logged as a real one.
              logSessionError(
                  device = device,
                  sessionId = datSession.id,
                  sessionState = datSession.state.value,
                  datError =
                      DatErrorAnalytics.fromDatError(DeviceSessionError.UNEXPECTED_ERROR)
                          .withInternalError(msg),
                  glassesDeviceInfo = deviceInfo,
                  previousState = datSession.state.value,
                  dwaVersionName =
                      response.dwaVersionName.takeIf { it.isNotEmpty() },
                  dwaVersionCode =
                      response.dwaVersionCode.takeIf { it != 0L },
              )
            }
            SessionStartResponse.DwaLaunchStatus.DWA_LAUNCH_FAILED -> {
              val msg =
                  "DAM requested but launch failed on glasses " +
                      "— reason=DWA_LAUNCH_FAILED"
              BLog.e(TAG, msg)
              val deviceInfo = deviceManager.getDeviceMetadata(device)?.firmwareInfo
              logSessionError(
                  device = device,
                  sessionId = datSession.id,
                  sessionState = datSession.state.value,
                  datError =
                      DatErrorAnalytics.fromDatError(DeviceSessionError.UNEXPECTED_ERROR)
                          .withInternalError(msg),
                  glassesDeviceInfo = deviceInfo,
                  previousState = datSession.state.value,
                  dwaVersionName =
                      response.dwaVersionName.takeIf { it.isNotEmpty() },
                  dwaVersionCode =
                      response.dwaVersionCode.takeIf { it != 0L },
              )
            }
            else -> {}
          }

          // An empty name is the proto default for an unset field. It is treated like a DWA below
          // the minimum version.
          if (response.dwaVersionName.isNotEmpty()) {
            datSession.onDwaVersionReceived(response.dwaVersionName, response.dwaVersionCode)

            // Only a sufficient version reaches STARTED, calls onSessionRunning and starts the
            // readiness probe.
            if (isDwaVersionSufficient(response.dwaVersionName, minDWAVersion)) {
              datSession.onStateUpdate(response.sessionId, DeviceSessionState.STARTED)
              onSessionRunning()
              startDwaReadinessProbe(response.sessionId)
            } else {
              BLog.e(
                  TAG,
                  "DWA version ${response.dwaVersionName} is below minimum $minDWAVersion")
              // Teardown comes before the error and the STOPPED state are reported. Listeners
              // reacting to them therefore find the channel inactive.
              deactivate()
              datSession.processError(
                  SessionError.START_ERROR_DAT_APP_ON_THE_GLASSES_UPDATE_REQUIRED)
              datSession.onStateUpdate(response.sessionId, DeviceSessionState.STOPPED)
            }
          } else {
            BLog.e(TAG, "DAM session started but DWA did not report its version")
            deactivate()
            datSession.processError(SessionError.START_ERROR_DAT_APP_ON_THE_GLASSES_UPDATE_REQUIRED)
            datSession.onStateUpdate(response.sessionId, DeviceSessionState.STOPPED)
          }
        }
        SessionStartResponse.Status.ERROR_UNAUTHORIZED -> {
          deactivate()
          datSession.processError(SessionError.START_ERROR_UNAUTHORIZED)
          datSession.onStateUpdate(response.sessionId, DeviceSessionState.STOPPED)
        }
        SessionStartResponse.Status.ERROR_DEVICE_UNAVAILABLE -> {
          deactivate()
          datSession.processError(SessionError.START_ERROR_DEVICE_UNAVAILABLE)
          datSession.onStateUpdate(response.sessionId, DeviceSessionState.STOPPED)
        }
        else -> {
          // Any other status, including values this build does not know, ends the session with the
          // generic start error.
          deactivate()
          datSession.processError(SessionError.START_ERROR_GENERIC)
          datSession.onStateUpdate(response.sessionId, DeviceSessionState.STOPPED)
        }
      }
    } else if (type == MessageType.SESSION_STOP_RESPONSE.ordinal) {
      val response = SessionStopResponse.parseFrom(buffer.bytes)
      when (response.status) {
        SessionStopResponse.Status.SUCCESS -> {
          // On a successful stop, the state is published before teardown.
          datSession.onStateUpdate(response.sessionId, DeviceSessionState.STOPPED)
          deactivate()
        }
        SessionStopResponse.Status.ERROR_REQUESTED_SESSION_NOT_AVAILABLE -> {
          // Only process errors for the current session
          if (response.sessionId == datSession.id) {
            datSession.processError(SessionError.STOP_ERROR_SESSION_UNAVAILABLE)
          } else {
            BLog.d(TAG, "Ignoring stale STOP_RESPONSE error for session ${response.sessionId}")
          }
          // DATSession applies STOPPED to the current session only, like the error. SessionManager
          // already dropped this channel, so it is torn down here whatever the session id.
          datSession.onStateUpdate(response.sessionId, DeviceSessionState.STOPPED)
          deactivate()
        }
        // No state change happens here; the session keeps its current state.
        else -> {
          // Only process errors for the current session
          if (response.sessionId == datSession.id) {
            datSession.processError(SessionError.STOP_ERROR_GENERIC)
          } else {
            BLog.d(TAG, "Ignoring stale STOP_RESPONSE error for session ${response.sessionId}")
          }
        }
      }
    } else if (type == MessageType.SESSION_PAUSE_RESPONSE.ordinal) {
      val response = SessionPauseResponse.parseFrom(buffer.bytes)
      // Only process responses for the current session
      if (response.sessionId != datSession.id) {
        BLog.d(TAG, "Ignoring stale PAUSE_RESPONSE for session ${response.sessionId}")
        return
      }
      // Only SUCCESS changes state. The error statuses report an error and leave the session as it
      // was.
      when (response.status) {
        SessionPauseResponse.Status.SUCCESS -> {
          datSession.onStateUpdate(response.sessionId, DeviceSessionState.PAUSED)
        }
        SessionPauseResponse.Status.ERROR_INVALID_SESSION_STATE -> {
          datSession.emitError(SessionError.PAUSE_ERROR_INVALID_STATE)
        }
        SessionPauseResponse.Status.ERROR_REQUESTED_SESSION_NOT_AVAILABLE -> {
          datSession.processError(SessionError.PAUSE_ERROR_SESSION_UNAVAILABLE)
          // Don't update state on SESSION_UNAVAILABLE error
        }
        else -> {
          datSession.emitError(SessionError.PAUSE_ERROR_GENERIC)
          // Don't update state on GENERIC error
        }
      }
    } else if (type == MessageType.SESSION_RESUME_RESPONSE.ordinal) {
      val response = SessionResumeResponse.parseFrom(buffer.bytes)
      // Only process responses for the current session
      if (response.sessionId != datSession.id) {
        BLog.d(TAG, "Ignoring stale RESUME_RESPONSE for session ${response.sessionId}")
        return
      }
      when (response.status) {
        SessionResumeResponse.Status.SUCCESS -> {
          datSession.onStateUpdate(response.sessionId, DeviceSessionState.STARTED)
        }
        SessionResumeResponse.Status.ERROR_INVALID_SESSION_STATE -> {
          datSession.emitError(SessionError.RESUME_ERROR_INVALID_STATE)
        }
        SessionResumeResponse.Status.ERROR_REQUESTED_SESSION_NOT_AVAILABLE -> {
          datSession.processError(SessionError.RESUME_ERROR_SESSION_UNAVAILABLE)
          // Don't update state to STOPPED
        }
        else -> {
          datSession.emitError(SessionError.RESUME_ERROR_GENERIC)
          // Don't update state to STOPPED
        }
      }
    } else if (type == MessageType.SESSION_PAUSE.ordinal) {
      val sessionPause = SessionPause.parseFrom(buffer.bytes)
      // Only process events for the current session
      if (sessionPause.sessionId != datSession.id) {
        BLog.d(TAG, "Ignoring stale SESSION_PAUSE for session ${sessionPause.sessionId}")
        return
      }
      datSession.onStateUpdate(sessionPause.sessionId, DeviceSessionState.PAUSED)
    } else if (type == MessageType.SESSION_RESUME.ordinal) {
      val sessionResume = SessionResume.parseFrom(buffer.bytes)
      // Only process events for the current session
      if (sessionResume.sessionId != datSession.id) {
        BLog.d(TAG, "Ignoring stale SESSION_RESUME for session ${sessionResume.sessionId}")
        return
      }
      datSession.onStateUpdate(sessionResume.sessionId, DeviceSessionState.STARTED)
    } else if (type == MessageType.SESSION_STOP.ordinal) {
      // Handle unsolicited SESSION_STOP from glasses
      val sessionStop = SessionStop.parseFrom(buffer.bytes)
      // Only process events for the current session
      if (sessionStop.sessionId != datSession.id) {
        BLog.d(TAG, "Ignoring stale SESSION_STOP for session ${sessionStop.sessionId}")
        return
      }
      BLog.i(TAG, "Received unsolicited SESSION_STOP for session ${sessionStop.sessionId}")
      // Deactivate the channel to prevent future use
      deactivate()
      // Process the error to notify the caller - session is no longer available
      datSession.processError(SessionError.STOP_ERROR_SESSION_UNAVAILABLE)
      // Then update state to STOPPED to complete the session
      datSession.onStateUpdate(sessionStop.sessionId, DeviceSessionState.STOPPED)
    } else {
      // Any type not matched above is passed to onUnsupportedMessageType unchanged.
      onUnsupportedMessageType(buffer)
    }
  }

  /**
   * Opens the shared [DwaCapabilityChannel] used for DWA communication. The returned reference is
   * managed internally; callers must not close it.
   */
  internal fun getOrCreateSharedDwaChannel(): DwaCapabilityChannel? =
      synchronized(lock) {
        if (!isActive) return null
        // Repeat calls return the same instance, so the heartbeat handler is registered once per
        // shared channel.
        sharedDwaChannel?.let {
          return it
        }
        val capChannel = DwaCapabilityChannel(deviceManager, device)
        sharedDwaChannel = capChannel
        // Register for incoming events (heartbeats) with a persistent handler
        // that routes events to the current session.
        heartbeatRegistration?.close()
        // Any older registration is closed first so heartbeats are not routed twice. This one
        // lasts until deactivation, unlike the per-attempt probe registrations.
        heartbeatRegistration =
            capChannel.registerCallbacks(
                eventCallback = { event ->
                  if (event.hasHeartbeat()) {
                    BLog.d(TAG, "Routing heartbeat event to session")
                    // Heartbeats are dropped when no onHeartbeat callback was given.
                    onHeartbeat?.invoke(event.heartbeat)
                  }
                })
        capChannel
      }

  /** Reacquires the LOW priority link lease for the session channel. */
  internal fun reacquireSessionLinkLease() {
    synchronized(lock) {
      if (!isActive) {
        BLog.d(TAG, "Cannot reacquire lease - channel deactivated")
        return
      }

      // Check if we already have the lease
      if (sessionLinkLease != null) {
        BLog.d(TAG, "Session LOW link lease already held, skipping reacquire")
        return
      }

      // Without a linked device, the lease stays null. getChannel acquires it again only when it
      // next opens a new channel.
      val linkedDevice = deviceManager.getLinkedDevice(device)
      if (linkedDevice == null) {
        BLog.e(TAG, "Could not get linked device for lease reacquire")
        return
      }

      // Create a LOW priority link lease for the session channel
      sessionLinkLease =
          LeaseAuditTracker.trackedCreateLinkLease(
              linkedDevice,
              0,
              1,
              "SessionChannel.sessionLow.reacquired",
          ) {}

      BLog.i(TAG, "Session LOW link lease reacquired for device $device")
    }
  }

  /**
   * Releases the LOW priority link lease for the session channel. The capability channel will
   * continue running with its own lease.
   */
  internal fun releaseSessionLinkLease() {
    // This does not check isActive. After deactivation the lease is already null, so this only
    // logs. The open session channel is left in place.
    synchronized(lock) {
      // Release session LOW lease - capability channel keeps its own lease
      sessionLinkLease?.dispose()
      sessionLinkLease = null

      BLog.i(TAG, "Session LOW link lease released (capability will manage its own lease)")
    }
  }

  /**
   * Pauses the session.
   *
   * @param sessionId The session ID.
   */
  internal fun requestPauseSession(sessionId: String) {
    if (!checkActive()) {
      BLog.i(TAG, "Skipping pause request - channel already deactivated")
      return
    }
    BLog.i(TAG, "Pausing session for device $device")
    try {
      // A null channel, because of deactivation or no linked device, means nothing is sent and no
      // error is logged here.
      getChannel()?.let {
        it.send(
            TypedBuffer(
                type = MessageType.SESSION_PAUSE_REQUEST.ordinal,
                bytes = *SessionPauseRequest.newBuilder().setSessionId(sessionId).build().toByteArray(),
            ))
      }
    } catch (e: ProtocolException) {
      // Only ProtocolException is caught. The failure is logged for analytics and the session
      // state is left unchanged, and the same holds for the other request methods.
      BLog.e(TAG, "Failed to send session pause request", e)
      val deviceInfo = deviceManager.getDeviceMetadata(device)?.firmwareInfo
      logSessionError(
          device = device,
          sessionId = datSession.id,
          sessionState = datSession.state.value,
          datError =
              DatErrorAnalytics.fromDatError(DeviceSessionError.UNEXPECTED_ERROR)
                  .withInternalError("Failed to send session pause request: ${e.message}"),
          glassesDeviceInfo = deviceInfo,
          previousState = datSession.state.value,
          dwaVersionName = datSession.dwaVersionName.value,
          dwaVersionCode = datSession.dwaVersionCode.value,
      )
    }
  }

  internal fun requestResumeSession(sessionId: String) {
    if (!checkActive()) {
      BLog.i(TAG, "Skipping resume request - channel already deactivated")
      return
    }
    BLog.i(TAG, "Resuming session for device $device")
    try {
      getChannel()?.send(
          TypedBuffer(
              type = MessageType.SESSION_RESUME_REQUEST.ordinal,
              bytes = *SessionResumeRequest.newBuilder().setSessionId(sessionId).build().toByteArray(),
          ))
    } catch (e: ProtocolException) {
      BLog.e(TAG, "Failed to send session resume request", e)
      val deviceInfo = deviceManager.getDeviceMetadata(device)?.firmwareInfo
      logSessionError(
          device = device,
          sessionId = datSession.id,
          sessionState = datSession.state.value,
          datError =
              DatErrorAnalytics.fromDatError(DeviceSessionError.UNEXPECTED_ERROR)
                  .withInternalError("Failed to send session resume request: ${e.message}"),
          glassesDeviceInfo = deviceInfo,
          previousState = datSession.state.value,
          dwaVersionName = datSession.dwaVersionName.value,
          dwaVersionCode = datSession.dwaVersionCode.value,
      )
    }
  }

  internal fun requestStartSession(
    sessionId: String,
    sessionName: String,
    appId: String,
    isDevMode: Boolean = false,
  ) {
    if (!checkActive()) {
      BLog.e(TAG, "Cannot start session - channel deactivated")
      return
    }

    BLog.i(TAG, "Starting session for device $device")
    try {
      // getChannel opens the channel and takes the lease lazily, so the first request is what
      // connects. Start requests always set usesDam, which the start response handling relies on
      // for the DWA version.
      val channel = getChannel()
      // Without a linked device nothing can be sent; the start fails rather than stay STARTING.
      if (channel == null) datSession.processError(SessionError.START_ERROR_DEVICE_UNAVAILABLE)
      channel?.send(
          TypedBuffer(
              type = MessageType.SESSION_START_REQUEST.ordinal,
              bytes =
                  *SessionStartRequest.newBuilder()
                      .setSessionId(sessionId)
                      .setSessionName(sessionName)
                      .setAppId(appId)
                      .setIsDevMode(isDevMode)
                      .setUsesDam(true)
                      .build()
                      .toByteArray(),
          ))
    } catch (e: ProtocolException) {
      BLog.e(TAG, "Failed to send session start request", e)
      val deviceInfo = deviceManager.getDeviceMetadata(device)?.firmwareInfo
      logSessionError(
          device = device,
          sessionId = datSession.id,
          sessionState = datSession.state.value,
          datError =
              DatErrorAnalytics.fromDatError(DeviceSessionError.UNEXPECTED_ERROR)
                  .withInternalError("Failed to send session start request: ${e.message}"),
          glassesDeviceInfo = deviceInfo,
          previousState = datSession.state.value,
          dwaVersionName = datSession.dwaVersionName.value,
          dwaVersionCode = datSession.dwaVersionCode.value,
      )
    }
  }

  internal fun requestStopSession(sessionId: String) {
    if (!checkActive()) {
      BLog.i(TAG, "Skipping stop request - channel already deactivated")
      return
    }
    BLog.i(TAG, "Stopping session for device $device")
    try {
      getChannel()?.send(
          TypedBuffer(
              type = MessageType.SESSION_STOP_REQUEST.ordinal,
              bytes = *SessionStopRequest.newBuilder().setSessionId(sessionId).build().toByteArray(),
          ))
    } catch (e: ProtocolException) {
      BLog.e(TAG, "Failed to send session stop request", e)
      val deviceInfo = deviceManager.getDeviceMetadata(device)?.firmwareInfo
      logSessionError(
          device = device,
          sessionId = datSession.id,
          sessionState = datSession.state.value,
          datError =
              DatErrorAnalytics.fromDatError(DeviceSessionError.UNEXPECTED_ERROR)
                  .withInternalError("Failed to send session stop request: ${e.message}"),
          glassesDeviceInfo = deviceInfo,
          previousState = datSession.state.value,
          dwaVersionName = datSession.dwaVersionName.value,
          dwaVersionCode = datSession.dwaVersionCode.value,
      )
    }
  }

  /**
   * Gets or creates the ACDC channel. Returns null if the channel is deactivated or if the channel
   * creation fails. This method is thread-safe.
   *
   * @return The active ACDC channel, or null if deactivated or creation failed
   */
  internal fun getChannel(): LocalChannel? {
    // Everything below runs under lock, including opening the connection, so two callers cannot
    // open two channels.
    synchronized(lock) {
      if (!isActive) {
        return null
      }
      if (channel == null) {
        val linkedDevice = deviceManager.getLinkedDevice(device)
        if (linkedDevice == null) {
          val errorMessage = "Could not get linked device for device $device"
          BLog.e(TAG, errorMessage)
          val deviceInfo = deviceManager.getDeviceMetadata(device)?.firmwareInfo
          logSessionError(
              device = device,
              sessionId = datSession.id,
              sessionState = datSession.state.value,
              datError =
                  DatErrorAnalytics.fromDatError(DeviceSessionError.UNEXPECTED_ERROR)
                      .withInternalError(errorMessage),
              glassesDeviceInfo = deviceInfo,
              previousState = datSession.state.value,
              dwaVersionName = datSession.dwaVersionName.value,
              dwaVersionCode = datSession.dwaVersionCode.value,
          )
          return null
        }

        // Acquire LOW priority link lease for session channel if not already held
        if (sessionLinkLease == null) {
          // The lease is taken before the channel opens and is kept even if opening then fails. It
          // is released only by releaseSessionLinkLease or tryDeactivate.
          sessionLinkLease =
              LeaseAuditTracker.trackedCreateLinkLease(
                  linkedDevice, 0, 1, "SessionChannel.sessionLow") {}
          BLog.i(TAG, "Session LOW link lease acquired for device $device")
        }

        val newChannel = linkedDevice.connection.openChannel(REMOTE_SESSION_SERVICE)
        // Handlers are attached before the channel is stored and returned, so no buffer arrives on
        // a channel that has no handler.
        newChannel.setOnReceived { buffer -> handleLocalChannelReceived(buffer) }
        newChannel.setOnError { error -> handleLocalChannelError(error) }
        newChannel.setOnClosed { handleLocalChannelClosed() }
        this.channel = newChannel
      }
      return this.channel
    }
  }
}
