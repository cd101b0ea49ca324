/*
 * Keeps one local channel on port 6500 to a linked device, sends capability requests down it and
 * hands incoming responses and events to listeners. open() must run before any send; until then
 * every send returns false. Outgoing requests are encoded by buildFrames, which splits a large
 * capability payload into several frames. Incoming messages, channel errors and remote closure
 * each go to a single settable callback first, then to every callback added through
 * registerCallbacks. The lock guards the channel reference, the open flag and the listener maps;
 * listeners are always run on copies taken outside the lock.
 */
package com.meta.wearable.dat.core.internal.session

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.dat.core.internal.device.DeviceManager
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.dwa.protos.AddCapabilityRequest
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.CapabilityQueryRequest
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaEvent
import com.meta.wearable.dat.dwa.protos.DwaRequest
import com.meta.wearable.dat.dwa.protos.DwaRequestBody
import com.meta.wearable.dat.dwa.protos.DwaRequestFragment
import com.meta.wearable.dat.dwa.protos.DwaRequestHeader
import com.meta.wearable.dat.dwa.protos.RemoveCapabilityRequest
import com.google.protobuf.ByteString
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages a single local channel for the DWA capability protocol (port 6500).
 *
 * This class handles:
 * - Sending DwaRequest messages
 * - Receiving DwaApiResponse and DwaEvent messages
 * - Channel lifecycle (open, close, error handling)
 */
internal class DwaCapabilityChannel(
    private val deviceManager: DeviceManager,
    private val device: DeviceIdentifier,
) : Closeable {

  companion object {
    private const val TAG = "DAT:DwaCapabilityChannel"

    /**
     * Stamped into the header of every request this class builds.
     */
    private const val PROTOCOL_VERSION = 1

    /**
     * Requests always go out with type 1; handleReceivedMessage only parses types 2 and 3 and logs
     * anything else.
     */
    private const val MESSAGE_TYPE_DWA_REQUEST = 1
    private const val MESSAGE_TYPE_DWA_API_RESPONSE = 2
    private const val MESSAGE_TYPE_DWA_EVENT = 3

    // Maximum payload size for non-fragmented requests
    private const val FRAGMENT_THRESHOLD = 15000
  }

  /**
   * Guarded by lock. After a channel error this can stay non-null while isOpen is false, which is
   * why close() checks both.
   */
  private var channel: LocalChannel? = null
  private val lock = Any()

  // State
  private var isOpen = false
  /**
   * Keyed by registration id. Linked maps keep insertion order, so registered listeners fire in
   * the order they were added.
   */
  private val responseCallbacks = linkedMapOf<Long, RegisteredResponseCallback>()
  private val eventCallbacks = linkedMapOf<Long, RegisteredEventCallback>()
  private val errorCallbacks = linkedMapOf<Long, RegisteredErrorCallback>()
  private val closedCallbacks = linkedMapOf<Long, RegisteredClosedCallback>()

  /**
   * Single-slot listeners, read without the lock. Each setter replaces the previous one, and this
   * slot always runs before the registered listeners of the same kind.
   */
  @Volatile private var responseCallback: ((DwaApiResponse) -> Unit)? = null
  @Volatile private var eventCallback: ((DwaEvent) -> Unit)? = null
  @Volatile private var errorCallback: ((Exception) -> Unit)? = null
  @Volatile private var closedCallback: (() -> Unit)? = null
  private var nextRegistrationId = 0L

  /**
   * Builds and sends a DwaRequest. Returns false if the channel is not open or sending fails; send
   * failures are reported to the error callbacks.
   */
  private fun sendRequest(
      capability: Capability,
      body: DwaRequestBody,
      messageId: String = UUID.randomUUID().toString(),
  ): Boolean {
    // The returns inside this inline block leave sendRequest directly. The block only yields a
    // value, the caught exception, on the catch path, and that value feeds the let below.
    return synchronized(lock) {
      if (!isOpen || channel == null) {
        BLog.e(TAG, "Cannot send request - channel not open")
        return false
      }

      val header =
          DwaRequestHeader.newBuilder()
              .setProtocolVersion(PROTOCOL_VERSION)
              .setMessageId(messageId)
              .setCapability(capability)
              .setTimestampMs(System.currentTimeMillis())
              .build()

      val request = DwaRequest.newBuilder().setHeader(header).setBody(body).build()

      try {
        // Frames are sent one after another while the lock is held, so two requests sent
        // concurrently on this instance cannot interleave their fragments.
        val frames = buildFrames(header, body, request)
        for (frame in frames) {
          channel?.send(TypedBuffer(MESSAGE_TYPE_DWA_REQUEST, frame.copyOf()))
        }
        BLog.i(
            TAG,
            "Sent DwaRequest: capability=$capability, messageId=${header.messageId}, frames=${frames.size}",
        )
        return true
      } catch (error: ProtocolException) {
        BLog.e(
            TAG,
            "DwaRequest ${if (error.error == com.facebook.wearable.datax.Error.ServiceRestored) "restored" else "failed"} with ${error.error}",
            error,
        )
        error
      }
    }?.let { callbackError ->
          errorCallback?.invoke(callbackError)
          // Error listeners run here, after the lock is released, and the call then reports false.
          snapshotErrorCallbacks().forEach { callback -> callback.invokeIfActive(callbackError) }
          false
        }
        ?: false
  }

  /** Open the channel. */
  internal fun open() {
    synchronized(lock) {
      if (isOpen) {
        BLog.d(TAG, "Channel already open")
        return
      }

      // With no linked device, open() returns quietly and isOpen stays false, so later sends keep
      // returning false.
      val linkedDevice = deviceManager.getLinkedDevice(device)
      if (linkedDevice == null) {
        BLog.e(TAG, "Could not get linked device for $device")
        return
      }

      val newChannel = linkedDevice.connection.openChannel(6500)

      // Each handler captures newChannel so late callbacks from a replaced channel can be
      // recognised and ignored.
      newChannel.setOnReceived { message -> handleReceivedMessage(message) }

      newChannel.setOnError { error -> handleChannelError(newChannel, error) }

      newChannel.setOnClosed { handleChannelClosed(newChannel) }

      channel = newChannel
      isOpen = true

      BLog.i(TAG, "Channel opened for device $device")
    }
  }

  /** Close the channel. */
  override fun close() {
    val channelToClose: LocalChannel?
    synchronized(lock) {
      // After a channel error, isOpen is false but channel is still set, so close() still goes on
      // to close that channel.
      if (!isOpen && channel == null) {
        return
      }

      isOpen = false
      channelToClose = channel
      channel = null
    }

    // Closed outside the lock. Because channel is already null, a closed notification for this
    // channel fails the identity check in handleChannelClosed, and the closed listeners do not
    // run.
    channelToClose?.close()

    BLog.i(TAG, "Channel closed for device $device")
  }

  /** Set callback for DwaApiResponse messages. */
  internal fun setResponseCallback(callback: (DwaApiResponse) -> Unit) {
    responseCallback = callback
  }

  /** Set callback for DwaEvent messages. */
  internal fun setEventCallback(callback: (DwaEvent) -> Unit) {
    eventCallback = callback
  }

  /** Set callback for channel errors. */
  internal fun setErrorCallback(callback: (Exception) -> Unit) {
    errorCallback = callback
  }

  /** Set callback for channel closed. */
  internal fun setClosedCallback(callback: () -> Unit) {
    closedCallback = callback
  }

  /**
   * All listeners passed in one call share one id, and null arguments are skipped. Closing the
   * returned Closeable removes every listener stored under that id.
   */
  internal fun registerCallbacks(
      responseCallback: ((DwaApiResponse) -> Unit)? = null,
      eventCallback: ((DwaEvent) -> Unit)? = null,
      errorCallback: ((Exception) -> Unit)? = null,
      closedCallback: (() -> Unit)? = null,
  ): Closeable {
    synchronized(lock) {
      // Ids come from a counter advanced under the lock, so each registration on this instance
      // gets its own id.
      val id = nextRegistrationId
      nextRegistrationId += 1
      val registration = CallbackRegistration(owner = this, registrationId = id)

      responseCallback?.let {
        responseCallbacks[id] = RegisteredResponseCallback(registration, it)
      }
      eventCallback?.let { eventCallbacks[id] = RegisteredEventCallback(registration, it) }
      errorCallback?.let { errorCallbacks[id] = RegisteredErrorCallback(registration, it) }
      closedCallback?.let { closedCallbacks[id] = RegisteredClosedCallback(registration, it) }

      return registration
    }
  }

  internal fun sendCapabilityRequest(
      capability: Capability,
      body: DwaRequestBody,
  ): Boolean {
    // Uses the default message id, a fresh random UUID string.
    return sendRequest(capability, body)
  }

  /** Send a request with a caller-provided message ID. */
  internal fun sendCapabilityRequest(
      capability: Capability,
      body: DwaRequestBody,
      messageId: String,
  ): Boolean {
    return sendRequest(capability, body, messageId)
  }

  /** Sends an AddCapability request for the given capability. */
  internal fun sendAddCapability(
      capability: Capability,
      messageId: String = UUID.randomUUID().toString(),
  ): Boolean {
    val body =
        DwaRequestBody.newBuilder()
            .setAddCapability(AddCapabilityRequest.newBuilder().setCapability(capability).build())
            .build()
    return sendRequest(capability, body, messageId)
  }

  /** Sends a RemoveCapability request for the given capability. */
  internal fun sendRemoveCapability(
      capability: Capability,
      messageId: String = UUID.randomUUID().toString(),
  ): Boolean {
    val body =
        DwaRequestBody.newBuilder()
            .setRemoveCapability(
                RemoveCapabilityRequest.newBuilder().setCapability(capability).build())
            .build()
    return sendRequest(capability, body, messageId)
  }

  /** Sends a capability query. */
  internal fun sendCapabilityQuery(): Boolean {
    val body =
        DwaRequestBody.newBuilder()
            .setCapabilityQuery(CapabilityQueryRequest.getDefaultInstance())
            .build()
    // A query names no single capability, so the header carries CAPABILITY_UNKNOWN.
    return sendRequest(Capability.CAPABILITY_UNKNOWN, body)
  }

  // region Private

  private fun buildFrames(
      header: DwaRequestHeader,
      body: DwaRequestBody,
      request: DwaRequest,
  ): List<ByteArray> {
    // A payload of exactly 15000 bytes, or a body without a capability payload, still goes out as
    // one frame holding the whole request.
    if (!body.hasCapabilityPayload() || body.capabilityPayload.size() <= FRAGMENT_THRESHOLD) {
      return listOf(request.toByteArray())
    }

    val payloadBytes = body.capabilityPayload
    var offset = 0
    val fragments = mutableListOf<ByteArray>()
    // For a 32000-byte payload the loop emits header-less chunks for [0,15000) and [15000,30000)
    // and stops at offset 30000, because 2000 is not more than 15000.
    while (payloadBytes.size() - offset > FRAGMENT_THRESHOLD) {
      val chunk = payloadBytes.substring(offset, offset + FRAGMENT_THRESHOLD)
      fragments += DwaRequest.newBuilder()
        .setFragment(DwaRequestFragment.newBuilder().setCapabilityPayloadChunk(chunk))
        .build()
        .toByteArray()
      offset += FRAGMENT_THRESHOLD
    }

    // The last frame is the full request with header, but its payload is only the remaining tail,
    // 2000 bytes in the example above, so the receiver must join the earlier chunks in front of
    // it.
    val canonicalRequest = DwaRequest.newBuilder()
      .setHeader(header)
      .setBody(
        body.toBuilder()
          .setCapabilityPayload(payloadBytes.substring(offset))
          .build()
      )
      .build()
    fragments += canonicalRequest.toByteArray()
    return fragments
  }

  /**
   * Copies are taken under the lock, and listeners run on the copy. A listener can therefore
   * register or close registrations without changing a map that is being iterated.
   */
  private fun snapshotResponseCallbacks(): List<RegisteredResponseCallback> =
      synchronized(lock) {
        responseCallbacks.values.toList()
      }

  private fun snapshotEventCallbacks(): List<RegisteredEventCallback> =
      synchronized(lock) {
        eventCallbacks.values.toList()
      }

  private fun snapshotErrorCallbacks(): List<RegisteredErrorCallback> =
      synchronized(lock) {
        errorCallbacks.values.toList()
      }

  private fun snapshotClosedCallbacks(): List<RegisteredClosedCallback> =
      synchronized(lock) {
        closedCallbacks.values.toList()
      }

  /**
   * Removes the id from all four maps; ids that are absent are ignored.
   */
  private fun unregisterCallbacks(registrationId: Long) {
    synchronized(lock) {
      responseCallbacks.remove(registrationId)
      eventCallbacks.remove(registrationId)
      errorCallbacks.remove(registrationId)
      closedCallbacks.remove(registrationId)
    }
  }

  /**
   * Returned by registerCallbacks. Its closed flag also stops listeners that were already in a
   * snapshot taken before close().
   */
  private class CallbackRegistration(
      private val owner: DwaCapabilityChannel,
      private val registrationId: Long,
  ) : Closeable {
    private val isClosed = AtomicBoolean(false)

    override fun close() {
      // compareAndSet makes close idempotent: only the first call unregisters.
      if (isClosed.compareAndSet(false, true)) {
        owner.unregisterCallbacks(registrationId)
      }
    }

    fun isActive(): Boolean = !isClosed.get()
  }

  private class RegisteredResponseCallback(
      private val registration: CallbackRegistration,
      private val callback: (DwaApiResponse) -> Unit,
  ) {
    fun invokeIfActive(response: DwaApiResponse) {
      // Checked at call time, so a registration closed mid-dispatch suppresses its later
      // invocations.
      if (registration.isActive()) callback(response)
    }
  }

  private class RegisteredEventCallback(
      private val registration: CallbackRegistration,
      private val callback: (DwaEvent) -> Unit,
  ) {
    fun invokeIfActive(event: DwaEvent) {
      if (registration.isActive()) callback(event)
    }
  }

  private class RegisteredErrorCallback(
      private val registration: CallbackRegistration,
      private val callback: (Exception) -> Unit,
  ) {
    fun invokeIfActive(error: Exception) {
      if (registration.isActive()) callback(error)
    }
  }

  private class RegisteredClosedCallback(
      private val registration: CallbackRegistration,
      private val callback: () -> Unit,
  ) {
    fun invokeIfActive() {
      if (registration.isActive()) callback()
    }
  }

  private fun handleReceivedMessage(message: TypedBuffer) {
    // This try also wraps the listeners. If one throws, the error is logged as a parse error and
    // the listeners after it in the list do not run.
    try {
      when (message.type) {
        MESSAGE_TYPE_DWA_API_RESPONSE -> {
          val response = DwaApiResponse.parseFrom(message.bytes)
          BLog.i(
              TAG,
              "Received DwaApiResponse: capability=${response.capability}, status=${response.status}, requestId=${response.requestMessageId}",
          )
          responseCallback?.invoke(response)
          snapshotResponseCallbacks().forEach { callback -> callback.invokeIfActive(response) }
        }
        MESSAGE_TYPE_DWA_EVENT -> {
          val event = DwaEvent.parseFrom(message.bytes)
          BLog.i(TAG, "Received DwaEvent: capability=${event.capability}")
          eventCallback?.invoke(event)
          snapshotEventCallbacks().forEach { callback -> callback.invokeIfActive(event) }
        }
        else -> {
          BLog.d(TAG, "Received unhandled message type: ${message.type}")
        }
      }
    } catch (e: Exception) {
      BLog.e(TAG, "Error parsing received message", e)
    }
  }

  private fun handleChannelError(sourceChannel: LocalChannel, error: ProtocolException) {
    synchronized(lock) {
      // Ignores errors from a channel that is no longer current. The reference is kept, so close()
      // can still release it.
      if (sourceChannel !== channel) return
      isOpen = false
    }
    BLog.e(TAG, "Channel error: ${error.message}")
    errorCallback?.invoke(error)
    snapshotErrorCallbacks().forEach { callback -> callback.invokeIfActive(error) }
  }

  private fun handleChannelClosed(sourceChannel: LocalChannel) {
    synchronized(lock) {
      if (sourceChannel !== channel) return
      // A remote close clears the reference, so open() can create a new channel afterwards.
      channel = null
      isOpen = false
    }
    BLog.i(TAG, "Channel closed by remote")
    closedCallback?.invoke()
    snapshotClosedCallbacks().forEach { callback -> callback.invokeIfActive() }
  }

  // endregion
}
