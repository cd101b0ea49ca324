/*
 * Keeps at most one open device state channel per instance. subscribe opens it under the lock,
 * sets its handlers and sends the subscription. A channel error, a close from the glasses or a
 * failed send makes it forget the channel, so the next subscribe starts over. Messages of other
 * types are ignored.
 */
package com.meta.wearable.dat.core.internal.device

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.TypedBuffer
import com.meta.coreux.session.proto.DeviceState
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.dat.core.types.DeviceIdentifier
import java.nio.ByteBuffer

/**
 * Subscribes to the glasses' device state service: one empty subscribe message, then every
 * DeviceState the glasses push goes to [deviceStateCallback].
 */
internal class DeviceStateChannelImpl(
    private val device: LinkedDevice,
    private val identifier: DeviceIdentifier,
    private val deviceStateCallback: (DeviceState) -> Unit,
) : DeviceStateChannel {
  /**
   * Guarded by this instance's lock; null means no channel is open.
   */
  private var channel: LocalChannel? = null

  override fun subscribe() {
    val opened =
        synchronized(this) {
          // A second subscribe while a channel is open returns at once, so at most one
          // subscription exists.
          if (channel != null) return
          device.connection.openChannel(DEVICE_STATE_SERVICE_ID).also { channel = it }
        }
    opened.setOnReceived { buffer ->
      if (buffer.type != DEVICE_STATE_MESSAGE_TYPE) return@setOnReceived
      // A message that cannot be parsed is logged and dropped, and the channel stays open.
      runCatching { DeviceState.parseFrom(buffer.bytes) }
          .onSuccess(deviceStateCallback)
          .onFailure { BLog.w(TAG, "Unreadable device state from $identifier", it) }
    }
    // These endings only forget the channel; no callback tells the owner.
    opened.setOnError { error -> dropChannel(opened, "error ${error.error}") }
    opened.setOnClosed { dropChannel(opened, "closed by the glasses") }
    try {
      opened.send(TypedBuffer(SUBSCRIBE_MESSAGE_TYPE, ByteBuffer.allocate(0)))
    } catch (e: ProtocolException) {
      dropChannel(opened, "subscribe failed: ${e.message}")
    }
  }

  override fun close() {
    // The field is cleared under the lock, and the channel is closed after the lock is released.
    val toClose = synchronized(this) { channel.also { channel = null } }
    toClose?.close()
  }

  // Forgets a channel that ended on its own, so a later subscribe opens a new one.
  private fun dropChannel(ended: LocalChannel, why: String) {
    BLog.d(TAG, "Device state channel of $identifier ended: $why")
    // Compared by identity, so a late callback from an old channel cannot clear a newer one opened
    // since.
    synchronized(this) { if (channel === ended) channel = null }
  }

  internal companion object {
    private const val TAG = "DAT:CORE:DeviceStateChannel"
    const val DEVICE_STATE_SERVICE_ID = 7010
    const val SUBSCRIBE_MESSAGE_TYPE = 1
    const val DEVICE_STATE_MESSAGE_TYPE = 2
  }
}
