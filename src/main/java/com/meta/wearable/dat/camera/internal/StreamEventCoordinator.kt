/*
 * Drives the glasses' stream capability over a shared DWA capability channel through a small phase
 * machine. start binds the channel, registers callbacks and sends an add-capability request, and a
 * stream-start request follows once that is acknowledged; stop, stopAndClose and close wind it
 * down. Mutable state other than the listener is guarded by one lock. Handlers decide under that
 * lock and return a deferred listener call that runs after the lock is released. A generation
 * counter, bumped by start, stopAndClose and close, turns callbacks, retries and timeouts created
 * for an earlier run into no-ops.
 */
package com.meta.wearable.dat.camera.internal

import android.os.Handler
import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.platform.executors.Handlers
import com.google.protobuf.ByteString
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.core.internal.session.DwaCapabilityChannel
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamEventPayload
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamRequestPayload
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamResponsePayload
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamStartRequest
import com.meta.wearable.dat.dwa.capability.stream.internal.protos.StreamStopRequest
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaEvent
import com.meta.wearable.dat.dwa.protos.DwaRequestBody
import com.meta.wearable.dat.dwa.protos.ErrorCode
import com.meta.wearable.dat.dwa.protos.ResponseStatus
import java.io.Closeable
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * onChannelChanged receives the bound channel when one is opened and null when a binding is
 * cleared, and both calls happen while the lock is held.
 */
internal class StreamEventCoordinator(
    private val sharedChannel: DwaCapabilityChannel,
    private val coroutineScope: CoroutineScope,
    private val onChannelChanged: (DwaCapabilityChannel?) -> Unit = {},
) : Closeable {
  // Callbacks run outside the lock on whichever thread delivered the triggering channel callback,
  // or on the background handler for the timeout. onStartAccepted follows a start response and
  // onStarted follows a started event.
  internal interface Listener {
    fun onStartAccepted()
    fun onStarted()
    fun onStopped()
    fun onClosed()
    fun onError(message: String, streamError: StreamError)
  }

  // ADDING_CAPABILITY and STARTING together make up bootstrap, the only phases the timeout and
  // retry logic act on. CLOSED makes isCallbackLive false regardless of generation.
  private enum class Phase {
    IDLE,
    ADDING_CAPABILITY,
    STARTING,
    ACTIVE,
    STOPPING,
    CLOSED,
  }

  private val lock = Any()
  // Holds the ids of requests sent on the current binding. A response whose non-empty id is not in
  // this set is dropped, and the set is emptied whenever the binding is cleared.
  private val outstandingRequestIds = mutableSetOf<String>()
  private val bootstrapPhases = setOf(Phase.ADDING_CAPABILITY, Phase.STARTING)

  private var channel: DwaCapabilityChannel? = null
  private var channelCallbacks: Closeable? = null
  private var phase: Phase = Phase.IDLE
  // Closures capture the value current when they are created and compare it against this field, so
  // any bump silences everything scheduled before it.
  private var generation = 0
  @Volatile internal var listener: Listener? = null

  // Retry and timeout runnables are posted here and can only be cancelled through the runnable
  // references kept in the two fields below.
  private val retryHandler: Handler = Handlers.background()
  private var pendingRetryRunnable: Runnable? = null
  private var bootstrapTimeoutRunnable: Runnable? = null

  // The generation is bumped and old retries and timeouts are cleared before the channel is
  // reopened, so nothing left from a previous run can act on this one. The add-capability request
  // is sent after the lock is released, so the channel send does not happen while it is held.
  internal fun start() {
    val currentGeneration: Int
    val currentChannel: DwaCapabilityChannel
    synchronized(lock) {
      generation += 1
      currentGeneration = generation
      clearScheduledCallbacksLocked()
      phase = Phase.ADDING_CAPABILITY
      scheduleBootstrapTimeoutLocked(currentGeneration)
      currentChannel = openChannelLocked(currentGeneration, attempt = 1)
    }
    sendAddCapabilityUnlocked(currentChannel, currentGeneration)
  }

  // Does not bump the generation, so the stop response still reaches handleResponseLocked and can
  // produce onStopped. With no channel bound, nothing is sent and the phase is left unchanged.
  internal fun stop() {
    val currentChannel = synchronized(lock) {
      val current = channel
      if (current != null) {
        phase = Phase.STOPPING
      }
      current
    } ?: return

    sendStreamStopRequestUnlocked(currentChannel)
  }

  // The generation is bumped first, so the responses to the stop and remove requests sent below
  // fail isCallbackLive and never reach the listener. The binding is then cleared without an
  // onClosed call.
  internal fun stopAndClose(removeCapability: Boolean = true) {
    val currentChannel: DwaCapabilityChannel?
    synchronized(lock) {
      generation += 1
      clearScheduledCallbacksLocked()
      currentChannel = channel
      phase = Phase.STOPPING
    }

    if (currentChannel != null) {
      sendStreamStopRequestUnlocked(currentChannel)
      if (removeCapability) {
        // Register the message id so the response to this request passes
        // shouldHandleResponseLocked.
        val messageId =
            synchronized(lock) { registerRequestIdLocked("remove_capability") }
        val sent =
            currentChannel.sendRemoveCapability(Capability.CAPABILITY_STREAM, messageId)
        if (!sent) {
          // The generation is already bumped, so no channel error callback would unregister the
          // binding: it is cleared below as for a request that was sent.
          BLog.w(TAG, "sendRemoveCapability(STREAM) returned false; unregistering")
        }
      }
      closeChannel(notifyListener = false)
    }

    // The phase ends as CLOSED even when no channel was bound.
    synchronized(lock) { phase = Phase.CLOSED }
  }

  // Like stopAndClose but sends no requests. The listener is not notified.
  override fun close() {
    synchronized(lock) {
      generation += 1
      clearScheduledCallbacksLocked()
      phase = Phase.CLOSED
    }
    closeChannel(notifyListener = false)
  }

  private fun registerRequestIdLocked(
      operation: String,
  ): String {
    check(Thread.holdsLock(lock)) { "registerRequestIdLocked must be called under lock" }
    // With generation 3 and operation "stop" the id reads stream-stop-3- followed by a random
    // UUID, so repeated requests of the same kind never collide.
    val requestId = "stream-$operation-$generation-${UUID.randomUUID()}"
    outstandingRequestIds.add(requestId)
    return requestId
  }

  private fun shouldHandleResponseLocked(response: DwaApiResponse): Boolean {
    check(Thread.holdsLock(lock)) { "shouldHandleResponseLocked must be called under lock" }
    val messageId = response.requestMessageId
    // A response carrying no request id is accepted as long as the generation check passed.
    return messageId.isEmpty() || outstandingRequestIds.contains(messageId)
  }

  private fun isCallbackLive(
      callbackGeneration: Int,
  ): Boolean {
    check(Thread.holdsLock(lock)) { "isCallbackLive must be called under lock" }
    return generation == callbackGeneration && phase != Phase.CLOSED
  }

  // Clearing the old binding first empties the id set and reports null before the new binding is
  // reported. The returned channel is always sharedChannel. Callbacks are registered before open
  // is called, so they are in place before any traffic.
  private fun openChannelLocked(
      callbackGeneration: Int,
      attempt: Int,
  ): DwaCapabilityChannel {
    clearChannelBindingLocked(closeCallbacks = true)
    return sharedChannel.also { sharedChannel ->
      channel = sharedChannel
      onChannelChanged(sharedChannel)
      channelCallbacks =
          sharedChannel.registerCallbacks(
              responseCallback = { response ->
                val callback =
                    synchronized(lock) {
                      // Each callback follows the same pattern: it decides under the lock and
                      // invokes the returned action after leaving it, so listener code never runs
                      // while the lock is held.
                      if (isCallbackLive(callbackGeneration) && shouldHandleResponseLocked(response))
                          handleResponseLocked(response)
                      else null
                    }
                callback?.invoke()
              },
              eventCallback = { event ->
                val callback =
                    synchronized(lock) {
                      if (isCallbackLive(callbackGeneration) &&
                          event.capability == Capability.CAPABILITY_STREAM)
                          handleEventLocked(event)
                      else null
                    }
                callback?.invoke()
              },
              errorCallback = { error ->
                val callback =
                    synchronized(lock) {
                      // The attempt number captured at open time lets handleErrorLocked count
                      // bootstrap retries.
                      if (!isCallbackLive(callbackGeneration)) null
                      else handleErrorLocked(error, callbackGeneration, attempt)
                    }
                callback?.invoke()
              },
              closedCallback = {
                val shouldNotify =
                    synchronized(lock) {
                        if (!isCallbackLive(callbackGeneration)) false
                        else {
                          // A live channel closing on its own ends the coordinator, and unlike
                          // close() this path notifies the listener.
                          clearChannelBindingLocked(closeCallbacks = true)
                          clearScheduledCallbacksLocked()
                          phase = Phase.CLOSED
                          true
                        }
                    }
                if (shouldNotify) {
                  listener?.onClosed()
                }
              },
          )
      sharedChannel.open()
    }
  }

  // closeCallbacks only controls whether the registration handle is closed. The handle reference
  // and the request ids are dropped either way.
  private fun clearChannelBindingLocked(closeCallbacks: Boolean) {
    check(Thread.holdsLock(lock)) { "clearChannelBindingLocked must be called under lock" }
    if (closeCallbacks) {
      channelCallbacks?.close()
    }
    channelCallbacks = null
    // Forget outstanding request ids tied to the old channel.
    outstandingRequestIds.clear()
    // Only emit a state-change callback if a channel was actually bound.
    if (channel != null) {
      channel = null
      onChannelChanged(null)
    }
  }

  // Removes the pending retry and the bootstrap timeout from the handler, so neither fires after a
  // generation change.
  private fun clearScheduledCallbacksLocked() {
    pendingRetryRunnable?.let(retryHandler::removeCallbacks)
    pendingRetryRunnable = null
    cancelBootstrapTimeoutLocked()
  }

  // Fires after BOOTSTRAP_TIMEOUT_MS (15 000 ms). It acts only if the generation is unchanged and
  // bootstrap has not finished, in which case it unbinds the channel, returns to IDLE and reports
  // a critical error.
  private fun scheduleBootstrapTimeoutLocked(callbackGeneration: Int) {
    cancelBootstrapTimeoutLocked()
    val timeoutRunnable = Runnable {
      val callback =
          synchronized(lock) {
            bootstrapTimeoutRunnable = null
            if (!isCallbackLive(callbackGeneration) || phase !in bootstrapPhases) {
              null
            } else {
              BLog.e(TAG, "Timed out bootstrapping DWA stream channel")
              // closeChannel takes the lock again here; JVM monitors are reentrant, so this does
              // not block.
              closeChannel(notifyListener = false)
              phase = Phase.IDLE
              {
                listener?.onError(
                    message = "DWA stream channel bootstrap timed out",
                    streamError = StreamError.CRITICAL_STREAM_ERROR,
                )
              }
            }
          }
      callback?.invoke()
    }
    bootstrapTimeoutRunnable = timeoutRunnable
    retryHandler.postDelayed(timeoutRunnable, BOOTSTRAP_TIMEOUT_MS)
  }

  private fun cancelBootstrapTimeoutLocked() {
    bootstrapTimeoutRunnable?.let(retryHandler::removeCallbacks)
    bootstrapTimeoutRunnable = null
  }

  // Unbinding happens under the lock, but onClosed, when requested, is called after the lock is
  // released.
  private fun closeChannel(notifyListener: Boolean) {
    synchronized(lock) {
      clearChannelBindingLocked(closeCallbacks = true)
    }
    if (notifyListener) {
      listener?.onClosed()
    }
  }

  // The id is consumed first, so a duplicate response with the same id is later dropped by
  // shouldHandleResponseLocked.
  private fun handleResponseLocked(response: DwaApiResponse): (() -> Unit)? {
    outstandingRequestIds.remove(response.requestMessageId)

    if (response.status == ResponseStatus.RESPONSE_STATUS_ERROR) {
      val errorCode = response.error?.code
      val errorMessage = response.error?.message ?: "unknown error"
      // If an add-capability request is rejected with CAPABILITY_ALREADY_ACTIVE, this is treated
      // as success and the start request is prepared. Any other error during bootstrap drops the
      // phase to IDLE.
      return if (
          phase == Phase.ADDING_CAPABILITY &&
              errorCode == ErrorCode.ERROR_CODE_CAPABILITY_ALREADY_ACTIVE
      ) {
        BLog.i(TAG, "Stream capability already active on glasses, continuing with start")
        prepareStartSendLocked()
      } else {
        if (phase in bootstrapPhases) {
          cancelBootstrapTimeoutLocked()
          phase = Phase.IDLE
        }
        {
          listener?.onError(
              message = "DWA stream request failed: $errorCode - $errorMessage",
              streamError = StreamError.fromDwaErrorCode(errorCode),
          )
        }
      }
    }

    // A successful add-capability response moves the coordinator straight to sending the
    // stream-start request.
    if (response.hasAddCapability()) {
      return prepareStartSendLocked()
    }

    if (response.hasCapabilityResponsePayload()) {
      return handleCapabilityResponseLocked(response.capabilityResponsePayload)
    }

    return null
  }

  // Channel, generation and request id are captured under the lock, and the returned closure sends
  // the request later without it. Returns null when no channel is bound.
  private fun prepareStartSendLocked(): (() -> Unit)? {
    val currentChannel = channel ?: return null
    phase = Phase.STARTING
    val currentGeneration = generation
    val requestId = registerRequestIdLocked("start")

    val payload =
        StreamRequestPayload.newBuilder()
            .setStreamStart(StreamStartRequest.getDefaultInstance())
            .build()

    return { sendPayloadUnlocked(currentChannel, payload, currentGeneration, requestId) }
  }

  // A payload that fails to parse is reported as a critical error and leaves the phase unchanged.
  private fun handleCapabilityResponseLocked(payloadBytes: ByteString): (() -> Unit)? {
    val payload =
        try {
          StreamResponsePayload.parseFrom(payloadBytes)
        } catch (e: Exception) {
          BLog.e(TAG, "Failed to parse StreamResponsePayload", e)
          return {
            listener?.onError(
                message = "Failed to parse StreamResponsePayload: ${e.message}",
                streamError = StreamError.CRITICAL_STREAM_ERROR,
            )
          }
        }

    return when {
      payload.hasStreamStart() -> {
        // Either answer ends bootstrap, so the timeout is cancelled. Acceptance moves to ACTIVE,
        // while rejection moves to IDLE and reports an error.
        val accepted = payload.streamStart.started
        cancelBootstrapTimeoutLocked()
        if (accepted) {
          phase = Phase.ACTIVE
          { listener?.onStartAccepted() }
        } else {
          phase = Phase.IDLE
          {
            listener?.onError(
                message = "DWA stream start request was rejected",
                streamError = StreamError.CRITICAL_STREAM_ERROR,
            )
          }
        }
      }
      payload.hasStreamStop() -> {
        // A rejected stop leaves the phase as it was, typically STOPPING.
        val accepted = payload.streamStop.stopped
        if (accepted) {
          phase = Phase.IDLE
        }
        if (accepted) {
          { listener?.onStopped() }
        } else {
          {
            listener?.onError(
                message = "DWA stream stop request was rejected",
                streamError = StreamError.CRITICAL_STREAM_ERROR,
            )
          }
        }
      }
      else -> null
    }
  }

  // Events carry no request id, so they are filtered only by generation and capability before
  // reaching this method.
  private fun handleEventLocked(event: DwaEvent): (() -> Unit)? {
    if (!event.hasCapabilityEventPayload()) {
      return null
    }

    val payload =
        try {
          StreamEventPayload.parseFrom(event.capabilityEventPayload.toByteArray())
        } catch (e: Exception) {
          BLog.e(TAG, "Failed to parse StreamEventPayload", e)
          return {
            listener?.onError(
                message = "Failed to parse StreamEventPayload: ${e.message}",
                streamError = StreamError.CRITICAL_STREAM_ERROR,
            )
          }
        }

    return when {
      payload.hasStreamStarted() -> {
        cancelBootstrapTimeoutLocked()
        phase = Phase.ACTIVE
        { listener?.onStarted() }
      }
      // During bootstrap a stopped event does not match this branch and falls through to the
      // stream-error check.
      payload.hasStreamStopped() && phase !in bootstrapPhases -> {
        cancelBootstrapTimeoutLocked()
        phase = Phase.IDLE
        { listener?.onStopped() }
      }
      payload.hasStreamError() -> {
        cancelBootstrapTimeoutLocked()
        // A stream error reported after bootstrap leaves the phase as it is; only bootstrap phases
        // fall back to IDLE.
        if (phase in bootstrapPhases) {
          phase = Phase.IDLE
        }
        {
          listener?.onError(
              message = payload.streamError.message,
              streamError = StreamError.fromStreamErrorCode(payload.streamError.code),
          )
        }
      }
      else -> null
    }
  }

  // The id is registered before sending so an immediate response can match it. If the send returns
  // false, the id is withdrawn and the failure is handled for the caller's generation.
  internal fun sendAddCapabilityUnlocked(
      currentChannel: DwaCapabilityChannel,
      currentGeneration: Int,
  ) {
    val requestId = synchronized(lock) { registerRequestIdLocked("add_capability") }
    val success =
        currentChannel.sendAddCapability(
            capability = Capability.CAPABILITY_STREAM,
            messageId = requestId,
        )
    if (!success) {
      synchronized(lock) { outstandingRequestIds.remove(requestId) }
      BLog.e(TAG, "sendAddCapability(STREAM) returned false")
      handleImmediateSendFailure(currentGeneration)
    }
  }

  private fun sendStreamStopRequestUnlocked(currentChannel: DwaCapabilityChannel) {
    // Reading the generation and registering the id in one locked block keeps the two consistent
    // with each other.
    val (currentGeneration, requestId) =
        synchronized(lock) { generation to registerRequestIdLocked("stop") }
    val payload =
        StreamRequestPayload.newBuilder()
            .setStreamStop(StreamStopRequest.getDefaultInstance())
            .build()

    sendPayloadUnlocked(currentChannel, payload, currentGeneration, requestId)
  }

  private fun sendPayloadUnlocked(
      currentChannel: DwaCapabilityChannel,
      payload: StreamRequestPayload,
      currentGeneration: Int,
      requestId: String,
  ) {
    // The stream request is serialized into the capability payload bytes of a generic DWA request
    // body.
    val success =
        currentChannel.sendCapabilityRequest(
            capability = Capability.CAPABILITY_STREAM,
            body =
                DwaRequestBody.newBuilder()
                    .setCapabilityPayload(ByteString.copyFrom(payload.toByteArray()))
                    .build(),
            messageId = requestId,
        )
    if (!success) {
      synchronized(lock) { outstandingRequestIds.remove(requestId) }
      BLog.e(TAG, "sendCapabilityRequest(STREAM) returned false")
      handleImmediateSendFailure(currentGeneration)
    }
  }

  // A retry happens only for a ProtocolException with ServiceNotFound or ServiceLost, during
  // bootstrap, and below the attempt limit. Every other case ends bootstrap and reports a critical
  // error.
  private fun handleErrorLocked(
      error: Exception,
      callbackGeneration: Int,
      attempt: Int,
  ): (() -> Unit)? {
    val protocolError = (error as? ProtocolException)?.error
    val shouldRetry =
        protocolError == com.facebook.wearable.datax.Error.ServiceNotFound ||
            protocolError == com.facebook.wearable.datax.Error.ServiceLost
    val bootstrapInFlight = phase in bootstrapPhases
    if (!shouldRetry || !bootstrapInFlight || attempt >= BOOTSTRAP_MAX_ATTEMPTS) {
      cancelBootstrapTimeoutLocked()
      if (phase in bootstrapPhases) {
        phase = Phase.IDLE
      }
      return {
        listener?.onError(
            message = error.message ?: "Unknown DWA stream channel error",
            streamError = StreamError.CRITICAL_STREAM_ERROR,
        )
      }
    }

    val nextAttempt = attempt + 1
    // The delay grows linearly. Attempt 1 failing gives nextAttempt 2 and a 1000 ms delay, then
    // 1500, 2000 and 2500 ms. Attempt 5 failing is reported as an error instead of being retried.
    val delayMs = BOOTSTRAP_RETRY_DELAY_MS * nextAttempt
    BLog.w(
        TAG,
        "Retrying DWA stream bootstrap after $protocolError in " +
            "${delayMs}ms (attempt $nextAttempt/$BOOTSTRAP_MAX_ATTEMPTS)",
    )
    // The phase stays in bootstrap while the retry waits, and the original timeout keeps running
    // until the retry replaces it.
    closeChannel(notifyListener = false)
    return {
      // The runnable needs a reference to itself to compare against pendingRetryRunnable.
      lateinit var retryRunnable: Runnable
      retryRunnable = Runnable {
        val reopened = synchronized(lock) {
          // Only the latest scheduled retry may reopen the channel.
          if (pendingRetryRunnable === retryRunnable) {
            pendingRetryRunnable = null
            // Re-schedule the bootstrap timeout from the moment we actually reopen
            // the channel, so a retry that fires near the end of the original
            // bootstrap window still gets a full BOOTSTRAP_TIMEOUT_MS to complete.
            openChannelLocked(callbackGeneration, nextAttempt).also {
              scheduleBootstrapTimeoutLocked(callbackGeneration)
            }
          } else null
        }
        // The reopened channel knows nothing of the stream yet: the add request is sent again,
        // outside the lock like the first one.
        reopened?.let { sendAddCapabilityUnlocked(it, callbackGeneration) }
      }
      // Any earlier pending retry is removed from the handler and replaced by this one before it
      // is posted.
      synchronized(lock) {
        pendingRetryRunnable?.let(retryHandler::removeCallbacks)
        pendingRetryRunnable = retryRunnable
      }
      retryHandler.postDelayed(retryRunnable, delayMs)
    }
  }

  /**
   * Called when a send returned false, so no async callback will fire for it. During bootstrap
   * it cancels the bootstrap timeout, flips the phase to [Phase.IDLE] and reports an error; while
   * [Phase.STOPPING] it reverts to [Phase.ACTIVE] and reports an error. Failures from a stale
   * generation are ignored.
   */
  private fun handleImmediateSendFailure(
      currentGeneration: Int,
  ) {
    val callback =
        synchronized(lock) {
          // Generations are compared here, but the phase is not checked for CLOSED.
          if (currentGeneration != generation) {
            BLog.i(
                TAG,
                "Ignoring immediate send failure from stale generation $currentGeneration " +
                    "(current=$generation)",
            )
            return@synchronized null
          }
          if (phase in bootstrapPhases) {
            cancelBootstrapTimeoutLocked()
            phase = Phase.IDLE
            return@synchronized {
              listener?.onError(
                  message = "Failed to send DWA stream bootstrap request",
                  streamError = StreamError.CRITICAL_STREAM_ERROR,
              )
            }
          }
          if (phase == Phase.STOPPING) {
            phase = Phase.ACTIVE
            return@synchronized {
              listener?.onError(
                  message = "Failed to send DWA stream stop request",
                  streamError = StreamError.CRITICAL_STREAM_ERROR,
              )
            }
          }
          // No error is reported for a send failure in IDLE, ACTIVE or CLOSED.
          null
        }
    callback?.invoke()
  }

  companion object {
    private const val TAG = "DAT:STREAM:StreamEventCoordinator"
    /**
     * This count includes the first open, so at most four retries follow it.
     */
    private const val BOOTSTRAP_MAX_ATTEMPTS = 5
    private const val BOOTSTRAP_RETRY_DELAY_MS = 500L
    private const val BOOTSTRAP_TIMEOUT_MS = 15_000L
  }
}
