/*
 * Checks one permission at a time against the glasses, over a capability channel that the session
 * owns. Each check registers callbacks, opens the channel, and sends a request tagged with a fresh
 * message id. It then waits, up to the timeout, for the matching answer. The callbacks are removed
 * when the check ends, but the channel stays open until stop.
 */
package com.meta.wearable.dat.core.internal.permissions

import com.facebook.debug.log.BLog
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.dat.core.internal.device.DeviceManager
import com.meta.wearable.dat.core.internal.session.DwaCapabilityChannel
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.dwa.capability.internal.protos.PermissionStatusRequest
import com.meta.wearable.dat.dwa.capability.internal.protos.PermissionStatusResponse
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaRequestBody
import com.meta.wearable.dat.dwa.protos.ResponseStatus
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Asks the glasses, over their DWA permissions capability, whether this app holds a permission.
 * The channel is its own; [stop] closes it.
 */
internal class PermissionsSession(
    deviceManager: DeviceManager,
    linkedDevice: LinkedDevice,
    private val timeout: Duration = 5.seconds,
) {
  /**
   * The device is identified by the stable id in the linked device's metadata.
   */
  private val device = DeviceIdentifier(linkedDevice.metadata.deviceStableId)
  private val channel = DwaCapabilityChannel(deviceManager, device)

  suspend fun checkPermission(permission: Permission): DatResult<PermissionStatus, PermissionError> {
    // A fresh id per check lets the response callback ignore answers meant for other requests on
    // the same channel.
    val messageId = UUID.randomUUID().toString()
    val answer = CompletableDeferred<DwaApiResponse?>()
    // Callbacks are registered before open and send, so an answer that comes back at once is not
    // missed; an error or a close ends the wait with null.
    val registration =
        channel.registerCallbacks(
            responseCallback = { if (it.requestMessageId == messageId) answer.complete(it) },
            errorCallback = { answer.complete(null) },
            closedCallback = { answer.complete(null) },
        )
    try {
      channel.open()
      val body =
          DwaRequestBody.newBuilder()
              .setCapabilityPayload(
                  PermissionStatusRequest.newBuilder()
                      .setPermission(permission.name)
                      .build()
                      .toByteString())
              .build()
      if (!channel.sendCapabilityRequest(Capability.CAPABILITY_PERMISSIONS, body, messageId)) {
        return DatResult.failure(PermissionError.INTERNAL_ERROR)
      }
      // Null here covers a timeout (5 seconds by default), an error and a close alike.
      val response = withTimeoutOrNull(timeout) { answer.await() }
      // A null answer, a non-success answer or an answer without a payload all become
      // INTERNAL_ERROR; the log carries the error message when there is one.
      if (response == null ||
          response.status != ResponseStatus.RESPONSE_STATUS_SUCCESS ||
          !response.hasCapabilityResponsePayload()) {
        BLog.w(TAG, "No permission answer from $device: ${response?.error?.message}")
        return DatResult.failure(PermissionError.INTERNAL_ERROR)
      }
      val granted = PermissionStatusResponse.parseFrom(response.capabilityResponsePayload).granted
      return DatResult.success(if (granted) PermissionStatus.Granted else PermissionStatus.Denied)
    } finally {
      // Runs on every exit, early returns and timeouts included, so callbacks never outlive their
      // check.
      registration.close()
    }
  }

  fun stop() {
    channel.close()
  }

  private companion object {
    private const val TAG = "DAT:CORE:PermissionsSession"
  }
}
