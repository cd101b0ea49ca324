/*
 * Keeps per-device session state and sends start, stop, pause and resume requests to a per-device
 * SessionChannel. Each device gets one DATSession and at most one channel in the map at a time.
 * These maps and the per-device message handlers are guarded by one lock. startSession returns a
 * SessionHandle whose closing calls stopSession. A new id, a channel and a start request follow
 * only when the session accepts the handle and the device is compatible. Start, stop, pause and
 * resume requests are sent after the lock is released, using a channel and id copied out while it
 * was held.
 */
package com.meta.wearable.dat.core.internal.session

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.internal.device.DeviceManager
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceCompatibility
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.dwa.protos.HeartbeatEvent
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

internal class SessionManager(
    private val deviceManager: DeviceManager,
    val appId: String,
    val idGenerator: (deviceIdentifier: DeviceIdentifier) -> String = { UUID.randomUUID().toString() },
    val isDevMode: () -> Boolean = {
      Wearables.isDevMode()
    },
) {

  private val datSessions = mutableMapOf<DeviceIdentifier, DATSession>()
  private val channels = mutableMapOf<DeviceIdentifier, SessionChannel>()
  // Maps device to message type to handler. A later registration for the same type replaces the
  // earlier handler.
  private val messageHandlers = mutableMapOf<DeviceIdentifier, MutableMap<Int, (TypedBuffer) -> Unit>>()
  private val lock = Any()

  internal fun getDeviceMetadata(device: DeviceIdentifier): Device? {
    return deviceManager.getDeviceMetadata(device)
  }

  internal fun getDwaVersionCode(device: DeviceIdentifier): StateFlow<Long?> {
    return getOrMakeSession(device).dwaVersionCode
  }

  internal fun getDwaVersionName(device: DeviceIdentifier): StateFlow<String?> {
    return getOrMakeSession(device).dwaVersionName
  }

  // Returns null while no channel is mapped for the device, for example before a compatible start
  // or after a stop or deactivation.
  internal fun getOrCreateDwaChannel(device: DeviceIdentifier): DwaCapabilityChannel? =
      synchronized(lock) {
        channels[device]?.getOrCreateSharedDwaChannel()
      }

  // Entries are only ever added, so a device keeps one DATSession for the manager's lifetime. The
  // lock keeps a version getter on another thread from making a second one.
  internal fun getOrMakeSession(device: DeviceIdentifier): DATSession =
      synchronized(lock) {
        datSessions.getOrPut(device) { DATSession(deviceManager, idGenerator(device), device) }
      }

  // Any exception from the health manager is caught and logged at debug level, so a failed rebind
  // does not propagate into the channel callback that called this.
  private fun rebindHealthChannel(device: DeviceIdentifier) {
    runCatching {
      Wearables.healthManager.rebindChannel(device)
    }.onFailure {
      BLog.d(TAG, "Skipping health channel rebind for $device: ${it.message}")
    }
  }

  // Does nothing unless both a session and a channel exist for the device. resumeSession follows
  // the same pattern.
  internal fun pauseSession(device: DeviceIdentifier) {
    val (channel, sessionId) = synchronized(lock) {
      val session = datSessions[device] ?: return
      val channel = channels[device] ?: return
      channel to SessionId(session.id)
    }
    channel.requestPauseSession(sessionId.id)
  }

  internal fun resumeSession(device: DeviceIdentifier) {
    val (channel, sessionId) = synchronized(lock) {
      val session = datSessions[device] ?: return
      val channel = channels[device] ?: return
      channel to SessionId(session.id)
    }
    channel.requestResumeSession(sessionId.id)
  }

  internal fun reacquireSessionLinkLease(device: DeviceIdentifier) {
    // Unlike the start, stop, pause and resume requests, the lease calls run while the lock is
    // still held.
    synchronized(lock) { channels[device]?.reacquireSessionLinkLease() }
  }

  internal fun releaseSessionLinkLease(device: DeviceIdentifier) {
    synchronized(lock) { channels[device]?.releaseSessionLinkLease() }
  }

  internal fun registerMessageHandler(
      device: DeviceIdentifier,
      handler: (TypedBuffer) -> Unit,
      messageType: Int,
  ) {
    synchronized(lock) {
      messageHandlers.getOrPut(device) { mutableMapOf() }[messageType] = handler
    }
  }

  fun startSession(
      device: DeviceIdentifier,
      onSessionStopped: () -> Unit = {},
      onHeartbeat: ((HeartbeatEvent) -> Unit)? = null,
  ): SessionHandle {
    val sessionHandle: SessionHandle
    val channel: SessionChannel
    val sessionId: SessionId
    synchronized(lock) {
      val deviceMetadata = deviceManager.getDeviceMetadata(device)
      val compatibility = deviceMetadata?.compatibility

      // This takes the same lock again, which is allowed because JVM monitors are reentrant.
      val session = getOrMakeSession(device)

      sessionHandle =
          SessionHandle(
              state = session.state,
              errors = session.errors,
              onHandleClosed = {
                stopSession(device, it)
                onSessionStopped.invoke()
              },
          )

      // If the session refuses the handle, the handle is returned with no new id, channel or start
      // request, though its state and errors still come from the session.
      if (!session.addCapabilitySession(sessionHandle)) {
        return sessionHandle
      }

      // Each start gets a fresh session id
      session.resetSessionId(idGenerator(device))

      // A null metadata lookup also fails this check. No channel is created and no start request
      // is sent; the session fails, so the handle's owner does not wait in STARTING.
      if (compatibility != DeviceCompatibility.COMPATIBLE) {
        BLog.e(
            TAG,
            "DATSession: startSession: Device is incompatible. Could not start Session.",
        )
        session.processError(SessionError.START_ERROR_DEVICE_UNAVAILABLE)
        return sessionHandle
      }

      // An existing channel for the device is reused, so a repeated start sends its request over
      // the channel already in the map.
      channel =
          channels.getOrPut(device) {
            // Captured so that onDeactivated removes the map entry only if it still points to this
            // channel, leaving a newer channel from a later start in place.
            lateinit var self: SessionChannel
            SessionChannel(
                    deviceManager = deviceManager,
                    device = device,
                    datSession = session,
                    onUnsupportedMessageType = {
                      synchronized(lock) {
                        // The handler runs inside the lock, so other threads calling this manager
                        // wait until it returns.
                        messageHandlers[device]?.get(it.type)?.invoke(it)
                      }
                    },
                    onSessionRunning = { rebindHealthChannel(device) },
                    onDeactivated = {
                      synchronized(lock) {
                        if (channels[device] === self) channels.remove(device)
                      }
                      rebindHealthChannel(device)
                    },
                    onHeartbeat = onHeartbeat,
                )
                .also { self = it }
          }
      sessionId = SessionId(session.id)
    }
    // isDevMode is read at each start request rather than once at construction.
    channel.requestStartSession(sessionId.id, device.identifier, appId, isDevMode())
    return sessionHandle
  }

  private fun stopSession(device: DeviceIdentifier, sessionHandle: SessionHandle) {
    val (channel, sessionId) =
        synchronized(lock) {
          val session = datSessions[device] ?: return
          // If the session does not report the handle as removed, no stop request is sent and the
          // channel stays mapped.
          if (!session.removeCapabilitySession(sessionHandle)) {
            return
          }

          // May be null, for example after an incompatible start or after the channel deactivated.
          // In that case the safe call below sends nothing.
          val channel = channels[device]
          val sessionId = SessionId(session.id)

          // Remove the channel before the stop request is sent, so its error callback
          // no longer finds itself in the map.
          channels.remove(device)

          channel to sessionId
        }

    channel?.requestStopSession(
        sessionId = sessionId.id,
    )
  }

  companion object {
    private const val TAG = "DAT:CORE:SessionManager"

    /**
     * Forwards to the manager held by Wearables.sessionManager with the same defaults.
     */
    fun startSession(
        device: DeviceIdentifier,
        onSessionStopped: () -> Unit = {},
        onHeartbeat: ((HeartbeatEvent) -> Unit)? = null,
    ): SessionHandle {
      return Wearables.sessionManager.startSession(
          device = device,
          onSessionStopped = onSessionStopped,
          onHeartbeat = onHeartbeat,
      )
    }
  }
}
