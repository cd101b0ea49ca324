/*
 * Manages one device's health capability on a DWA channel that others share. connect registers the
 * callbacks and then bootstraps: a fresh message id is stored as pending and AddCapability is
 * sent, and the matching response clears it and resets the retry. While an add is pending, errors
 * and closes go to the retry helper first. Health events become either a forced shutdown or a
 * thermal and peak power update.
 */
package com.meta.wearable.dat.core.internal.health

import android.os.PowerManager
import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.internal.session.CapabilityBootstrapRetry
import com.meta.wearable.dat.core.internal.session.DwaCapabilityChannel
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.ThermalLevel
import com.meta.wearable.dat.dwa.capability.internal.protos.HealthEventPayload
import com.meta.wearable.dat.dwa.capability.internal.protos.PeakPowerState
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaEvent
import com.meta.wearable.dat.dwa.protos.SessionEndReason
import java.io.Closeable
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The health capability of one device on its shared DWA channel: adds the capability, then turns
 * the glasses' health events into thermal / peak power updates and forced shutdowns. A recoverable
 * channel error while adding is retried by [CapabilityBootstrapRetry].
 */
internal class DeviceHealthChannel(
    private val deviceId: DeviceIdentifier,
    private val channel: DwaCapabilityChannel,
) {
  /**
   * The callbacks are read as each event arrives, so setting them before connect makes sure the
   * first update is seen.
   */
  var onHealthUpdate: ((ThermalLevel, PeakPowerLevel) -> Unit)? = null
  var onForcedShutdown: ((SessionEndReason) -> Unit)? = null
  var onClosed: (() -> Unit)? = null

  /**
   * SupervisorJob, so one failed coroutine does not cancel the scope. disconnect cancels it, and
   * coroutines launched in it after that do not run.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val retry = CapabilityBootstrapRetry(scope)
  private var registration: Closeable? = null
  // Id of the AddCapability request still waiting for its answer; null once bootstrapped.
  @Volatile private var pendingAddId: String? = null

  fun connect() {
    synchronized(this) {
      registration?.close()
      // A repeat connect closes the previous registration first, so callbacks are never registered
      // twice. A close during a pending add may be taken by the retry; otherwise onClosed tells
      // the owner.
      registration =
          channel.registerCallbacks(
              responseCallback = { response ->
                if (response.requestMessageId == pendingAddId) {
                  // Reached only for the answer to the latest AddCapability, whatever its status.
                  // Answers to other requests are ignored.
                  BLog.d(TAG, "Health capability of $deviceId: ${response.status}")
                  pendingAddId = null
                  retry.reset()
                }
              },
              eventCallback = ::handleEvent,
              errorCallback = { error ->
                if (!retry.onChannelError(error, pendingAddId != null, ::bootstrap)) {
                  // Reached when the retry helper does not take the error. It is then only logged,
                  // and no callback hears of it.
                  BLog.w(TAG, "Health channel of $deviceId failed: ${error.message}")
                }
              },
              closedCallback = {
                if (!retry.onChannelClosed(pendingAddId != null)) onClosed?.invoke()
              },
          )
    }
    // Runs outside the lock after the callbacks exist, so the answer to the add cannot arrive
    // unseen.
    bootstrap()
  }

  fun disconnect() {
    // The retry is reset and the scope cancelled before the registration is closed.
    retry.reset()
    scope.cancel()
    synchronized(this) {
      registration?.close()
      registration = null
    }
    // The DWA channel is shared with the session and the camera, so only the capability goes.
    channel.sendRemoveCapability(Capability.CAPABILITY_HEALTH)
  }

  private fun bootstrap() {
    // pendingAddId is set before sending, so even an immediate response matches.
    val messageId = UUID.randomUUID().toString()
    pendingAddId = messageId
    channel.open()
    channel.sendAddCapability(Capability.CAPABILITY_HEALTH, messageId)
  }

  private fun handleEvent(event: DwaEvent) {
    // Skips events for the other capabilities on the shared channel and events without a payload.
    if (event.capability != Capability.CAPABILITY_HEALTH || !event.hasCapabilityEventPayload()) {
      return
    }
    val payload = HealthEventPayload.parseFrom(event.capabilityEventPayload)
    // A known end reason takes precedence, and that payload's thermal and peak power fields are
    // not reported.
    if (payload.sessionEndReason != SessionEndReason.SESSION_END_REASON_UNKNOWN) {
      onForcedShutdown?.invoke(payload.sessionEndReason)
      return
    }
    // An absent thermal status becomes null and so UNKNOWN, instead of the unset field's 0, which
    // would read as NONE.
    val thermal = thermalLevelOf(payload.thermalStatus.takeIf { payload.hasThermalStatus() })
    onHealthUpdate?.invoke(thermal, peakPowerOf(payload.peakPower))
  }

  /**
   * Any state not listed maps to UNKNOWN.
   */
  private fun peakPowerOf(state: PeakPowerState): PeakPowerLevel =
      when (state) {
        PeakPowerState.PEAK_POWER_STATE_NORMAL -> PeakPowerLevel.NORMAL
        PeakPowerState.PEAK_POWER_STATE_CRITICAL -> PeakPowerLevel.CRITICAL
        PeakPowerState.PEAK_POWER_STATE_SHUTDOWN -> PeakPowerLevel.SHUTDOWN
        else -> PeakPowerLevel.UNKNOWN
      }

  private companion object {
    private const val TAG = "DAT:DeviceHealthChannel"
  }
}

/** The level of an Android PowerManager THERMAL_STATUS_* number as the glasses send it. */
internal fun thermalLevelOf(status: Int?): ThermalLevel =
    when (status) {
      // A null status or a number that matches none of these constants gives UNKNOWN.
      PowerManager.THERMAL_STATUS_NONE -> ThermalLevel.NONE
      PowerManager.THERMAL_STATUS_LIGHT -> ThermalLevel.LIGHT
      PowerManager.THERMAL_STATUS_MODERATE -> ThermalLevel.MODERATE
      PowerManager.THERMAL_STATUS_SEVERE -> ThermalLevel.SEVERE
      PowerManager.THERMAL_STATUS_CRITICAL -> ThermalLevel.CRITICAL
      PowerManager.THERMAL_STATUS_EMERGENCY -> ThermalLevel.EMERGENCY
      PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalLevel.SHUTDOWN
      else -> ThermalLevel.UNKNOWN
    }
