/*
 * Runs one media streaming session with a linked device over a single channel. It opens the
 * channel, registers, sends session settings once registration is reported, and routes incoming
 * coordination messages, video and audio frames, and photo chunks to decoders and listener lists.
 * Streaming starts with a handshake: a control start plus video and audio configure requests, then
 * a coroutine that waits for the matching responses before sending the video and audio start
 * requests. All settings and live objects (formats, forwarding flags, surface, decoders, channel)
 * sit in the shared streamingStateData. The transport is attached only by connect, so the
 * streaming calls assume connect has already run.
 */
package com.meta.wearable.dat.camera.internal

import android.view.Surface

import com.facebook.debug.log.BLog
import com.meta.media.stream.proto.ApplicationType
import com.meta.media.stream.proto.AudioCaptureProfile
import com.meta.media.stream.proto.AudioCodecProfile
import com.meta.media.stream.proto.AudioConfig
import com.meta.media.stream.proto.ConfigureAudioStreamRequest
import com.meta.media.stream.proto.ConfigureVideoStreamRequest
import com.meta.media.stream.proto.ControlStreamAction
import com.meta.media.stream.proto.ControlStreamRequest
import com.meta.media.stream.proto.ControlStreamResponse
import com.meta.media.stream.proto.EISMode
import com.meta.media.stream.proto.ErrorCode
import com.meta.media.stream.proto.MessageType
import com.meta.media.stream.proto.OverrideSettings
import com.meta.media.stream.proto.SessionSettings
import com.meta.media.stream.proto.SupportedVersions
import com.meta.media.stream.proto.TimerSettings
import com.meta.media.stream.proto.UserEventAction
import com.meta.media.stream.proto.UserEventNotification
import com.meta.media.stream.proto.VideoConfig
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.dat.camera.internal.abr.AbrLadderGenerator
import com.meta.wearable.dat.camera.internal.codec.AudioDecoder
import com.meta.wearable.dat.camera.internal.codec.VideoDecoder
import com.meta.wearable.dat.camera.internal.codec.types.AudioFormat
import com.meta.wearable.dat.camera.internal.codec.types.PhotoFormat
import com.meta.wearable.dat.camera.internal.codec.types.PhotoType
import com.meta.wearable.dat.camera.internal.codec.types.VideoFormat
import com.meta.wearable.dat.camera.internal.coordinator.intf.EventCoordinator
import com.meta.wearable.dat.camera.internal.events.Event
import com.meta.wearable.dat.camera.internal.events.PhotoData
import com.meta.wearable.dat.camera.internal.events.StateFlowEvent
import com.meta.wearable.dat.camera.internal.events.StreamingStateFlowEvent
import com.meta.wearable.dat.camera.internal.listeners.EventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATAudioEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATErrorEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATHealthEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATLifecycleEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATPhotoEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATVideoEventListener

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Implements EventCoordinator via WARP protocol
 * (MEDIA_STREAMING_CONTROL datax channel).
 */
internal class WarpEventCoordinator(
    internal val device: LinkedDevice,
    private val coroutineScope: CoroutineScope,
    private val warpTransport: WarpTransport = WarpTransport(),
    private val streamingStateData: StreamingStateData = StreamingStateData(),
    private val videoDecoderFactory: (VideoFormat) -> VideoDecoder = { format ->
      VideoDecoder(format).apply { createDecoder() }
    },
    private val audioDecoderFactory: (AudioFormat) -> AudioDecoder = { format ->
      AudioDecoder(format)
    },
) : EventCoordinator {

  // Photo buffer for multi-chunk assembly
  private var photoCastBuffer: ByteBuffer? = ByteBuffer.allocateDirect(983040)
  // Set when a photo outgrew the buffer: its remaining chunks are dropped up to the last one.
  private var photoOverflowed = false

  // Listeners
  private val lifecycleListeners = CopyOnWriteArrayList<MetaWearablesDATLifecycleEventListener>()
  // Each list is iterated by frame and message callbacks while registerEventListener and terminate
  // may change it; CopyOnWriteArrayList iterates over a snapshot, so a listener added during a
  // dispatch gets only later events.
  private val videoListeners = CopyOnWriteArrayList<MetaWearablesDATVideoEventListener>()
  private val audioListeners = CopyOnWriteArrayList<MetaWearablesDATAudioEventListener>()
  private val photoListeners = CopyOnWriteArrayList<MetaWearablesDATPhotoEventListener>()
  private val errorListeners = CopyOnWriteArrayList<MetaWearablesDATErrorEventListener>()
  private val healthListeners = CopyOnWriteArrayList<MetaWearablesDATHealthEventListener>()

  // Incremented before each audio start request, so the first request carries 1 and the next 2; it
  // is not reset by terminate.
  private val audioRequestNonce = AtomicInteger(0)

  /**
   * Open the datax channel, wire callbacks, and send the session registration message.
   *
   * Session settings are sent once [WarpTransport] reports the registration; incoming coordination
   * messages are routed to [handleCoordinationMessage]. Actual stream startup is deferred to
   * [startStreamHandshake], which runs from [StreamingStateFlowEvent.StartStreaming].
   */
  private fun openChannelAndRegister() {
    BLog.i(TAG, "Opening MEDIA_STREAMING_CONTROL channel")
    // The channel is kept in streamingStateData.mediaStreamChannel, which isChannelHealthy,
    // terminate and the error and close handlers below read or clear.
    val channel = device.connection.openChannel(51350)
    channel.setOnReceived { buffer -> warpTransport.onReceived(buffer) }
    // Clearing the channel here makes isChannelHealthy return false; the throwable's message is
    // wrapped in an anonymous Error because error listeners take that interface.
    channel.setOnError { error ->
      BLog.e(TAG, "Channel error", error)
      streamingStateData.mediaStreamChannel = null
      errorListeners.forEach {
        it.connectionError(
            object : com.meta.wearable.dat.camera.internal.events.Error {
              override val message: String? = error.message
            })
      }
    }
    // A close from either side clears the channel and reports disconnected to lifecycle listeners.
    channel.setOnClosed {
      BLog.i(TAG, "Channel closed")
      streamingStateData.mediaStreamChannel = null
      lifecycleListeners.forEach { it.disconnected() }
    }
    streamingStateData.mediaStreamChannel = channel

    warpTransport.attach(channel)
    // All callbacks are assigned before sendRegistration at the end, so a registration reply
    // cannot arrive while onRegistered or onCoordinationMessage is still unset.
    warpTransport.onRegistered = { configureSessionSettings() }

    warpTransport.onCoordinationMessage = { type, payload ->
      handleCoordinationMessage(type, payload)
    }
    // The decoder gets frames when decoded output is wanted or a surface is set. Each encoded
    // listener gets its own duplicate, which shares the bytes but has its own position and limit.
    // The false flag marks a media frame; handleCodecConfig passes true for codec configuration.
    warpTransport.onVideoFrame = { buffer, ts ->
      if (streamingStateData.decodedVideoForwarding || streamingStateData.surface != null) {
        streamingStateData.videoDecoder?.enqueue(buffer, ts)
      }
      if (streamingStateData.encodedVideoForwarding) {
        videoListeners.forEach { it.encodedVideoFrameReceived(false, buffer.duplicate(), ts) }
      }
    }
    // Audio has no surface path, so only decodedAudioForwarding decides whether the decoder is
    // fed.
    warpTransport.onAudioFrame = { buffer, ts ->
      if (streamingStateData.decodedAudioForwarding) {
        streamingStateData.audioDecoder?.enqueue(false, buffer, ts)
      }
      if (streamingStateData.encodedAudioForwarding) {
        audioListeners.forEach { it.encodedAudioFrameReceived(false, buffer.duplicate(), ts) }
      }
    }
    warpTransport.onPhotoChunk = { data, isFinal -> handlePhotoChunk(data, isFinal) }

    warpTransport.sendRegistration()
  }

  /** Configure session settings on the device: timers, overrides, app identity. */
  private fun configureSessionSettings() {
    // Frame capture permission is taken from photoCaptureEnabled when registration completes, so
    // registerPhotoCaptureEnabled has to be called before connect to take effect. Equal min and
    // max versions offer exactly one protocol version.
    val request =
        SessionSettings.newBuilder()
            .setTimerSettings(
                TimerSettings.newBuilder()
                    .setDoffTimerSec(DOFF_TIMER_SEC)
                    .setInactivityTimerSec(INACTIVITY_TIMER_SEC)
                    .build())
            .setOverrideSettings(
                OverrideSettings.newBuilder()
                    .setAllowFrameCapture(streamingStateData.photoCaptureEnabled)
                    .setBypassDonCheck(true)
                    .build())
            .setApplicationType(ApplicationType.APPLICATION_TYPE_UNKNOWN)
            .setApplicationName("DAT")
            .setSupportedVersions(
                SupportedVersions.newBuilder()
                    .setMinVersion(WARP_PROTO_VERSION)
                    .setMaxVersion(WARP_PROTO_VERSION)
                    .build())
            .build()
    // The message type travels as the MessageType ordinal, and handleCoordinationMessage matches
    // incoming types against the same ordinals.
    warpTransport.sendCoordinationMessage(
        MessageType.MESSAGE_TYPE_SESSION_SETTINGS.ordinal, request.toByteArray())
  }

  /** Send ConfigureVideoStreamRequest with codec/resolution/bitrate from the format. */
  private fun configureVideoStream() {
    // With no registered format nothing is sent; startStreamHandshake then expects no
    // VIDEO_CONFIGURE ack either, so its wait does not depend on a response that was never
    // requested.
    val format = streamingStateData.videoFormat ?: return

    // Both ABR ladders are derived from the registered width, height and frame rate.
    val (stepUpLadder, stepDownLadder) =
        AbrLadderGenerator.generateLaddersForWarp(format.width, format.height, format.frameRate)

    val videoConfig =
        VideoConfig.newBuilder()
            .setMime(format.codec.type)
            .setWidth(format.width)
            .setHeight(format.height)
            .setBitrate(format.bitRate)
            .setFrameRate(format.frameRate)
            .setIFrameInterval(format.iFrameInterval)
            .setEisMode(EISMode.EIS_MODE_EIS2) // Hardcoded to EIS2
            .setStepUpLadder(stepUpLadder)
            .setStepDownLadder(stepDownLadder)
            .build()

    // The enabled flag comes from videoEnabled, so a configure request is sent even with video
    // disabled, as long as a format exists.
    val request =
        ConfigureVideoStreamRequest.newBuilder()
            .setEnabled(streamingStateData.videoEnabled)
            .setConfig(videoConfig)
            .build()

    warpTransport.sendCoordinationMessage(
        MessageType.MESSAGE_TYPE_CONFIGURE_VIDEO_STREAM_REQUEST.ordinal,
        request.toByteArray())
  }

  /** Send ConfigureAudioStreamRequest with codec/sampleRate/channels from audioFormat. */
  private fun configureAudioStream() {
    // Only called when audioEnabled is set, and it returns without sending when no audio format is
    // registered.
    val format = streamingStateData.audioFormat ?: return

    val audioConfig =
        AudioConfig.newBuilder()
            .setMime(WARP_AAC_MIME)
            .setSampleRateHz(format.sampleRate)
            .setBitrateBps(format.bitRate)
            .setNumberOfChannels(format.channelCount)
            .setCodecProfile(AudioCodecProfile.forNumber(format.codecProfile.ordinal))
            .setAudioCaptureProfile(AudioCaptureProfile.VIDEO_CAPTURE)
            .build()

    val request =
        ConfigureAudioStreamRequest.newBuilder()
            .setEnabled(streamingStateData.audioEnabled)
            .setConfig(audioConfig)
            .build()

    warpTransport.sendCoordinationMessage(
        MessageType.MESSAGE_TYPE_CONFIGURE_AUDIO_STREAM_REQUEST.ordinal, request.toByteArray())
  }

  /**
   * Single dispatch for all coordination messages on the WARP channel. Routes by the ordinal of
   * the protobuf MessageType enum.
   */
  private fun handleCoordinationMessage(type: Int, payload: ByteArray) {
    // The type is a plain Int, so unknown or newer message types fall through to the log-only
    // branch.
    when (type) {
      MessageType.MESSAGE_TYPE_SESSION_SETTINGS.ordinal -> {
        BLog.i(TAG, "Received SessionSettings response")
        handleSessionSettingsResponse(payload)
      }
      MessageType.MESSAGE_TYPE_CONFIGURE_VIDEO_STREAM_RESPONSE.ordinal -> {
        BLog.i(TAG, "Received ConfigureVideoStreamResponse")
        completeHandshakeAck(HandshakeAck.VIDEO_CONFIGURE)
      }
      MessageType.MESSAGE_TYPE_CONFIGURE_AUDIO_STREAM_RESPONSE.ordinal -> {
        BLog.i(TAG, "Received ConfigureAudioStreamResponse")
        completeHandshakeAck(HandshakeAck.AUDIO_CONFIGURE)
      }
      MessageType.MESSAGE_TYPE_CONTROL_STREAM_RESPONSE.ordinal -> {
        BLog.i(TAG, "Received ControlStreamResponse for $lastControlStreamAction")
        // Only a response to START is interpreted; a response that follows STOP is just logged.
        if (lastControlStreamAction == ControlStreamAction.CONTROL_STREAM_ACTION_START) {
          val response =
              try {
                ControlStreamResponse.parseFrom(payload)
              } catch (e: Exception) {
                null
              }
          // A payload that fails to parse gives null and counts as success. For example, a
          // response with no error field, or error code ERROR_CODE_SUCCESS, completes the start
          // ack.
          if (response != null &&
              response.hasError() &&
              response.error.code != ErrorCode.ERROR_CODE_SUCCESS) {
            // Glasses declined the start: report the stream as stopped instead of started, and
            // send no video or audio start after it.
            BLog.e(TAG, "ControlStream START failed: ${response.error}")
            // Cancelling the waiting coroutine means its awaitAll never resumes, so no video or
            // audio start request follows.
            handshakeJob?.cancel()
            lifecycleListeners.forEach { it.stoppedStreaming() }
          } else {
            // Completes the CONTROL_START deferred of the current handshake; together with the
            // configure acks this lets the coroutine send video_start.
            completeHandshakeAck(HandshakeAck.CONTROL_START)
            lifecycleListeners.forEach { it.startedStreaming() }
          }
        }
      }
      MessageType.MESSAGE_TYPE_CONTROL_STREAM_STOPPED.ordinal -> {
        // Device paused the stream: tear down local state and report the stop.
        BLog.i(TAG, "Received ControlStreamStopped — device paused the stream, tearing it down")
        // Goes through the StopStreaming event: cancels the handshake, deactivates the decoders
        // and sends the video and audio end requests.
        stopStreaming()
        lifecycleListeners.forEach { it.stoppedStreaming() }
      }
      MessageType.MESSAGE_TYPE_CODEC_CONFIGURATION_UPDATE_REQUEST.ordinal -> {
        handleCodecConfig(payload)
      }
      MessageType.MESSAGE_TYPE_USER_EVENT_NOTIFICATION.ordinal -> {
        handleUserEventNotification(payload)
      }
      else -> {
        BLog.d(TAG, "Unhandled coordination message type: $type")
      }
    }
  }

  // Lifecycle listeners get connected whether the reply parses or not; the device versions are
  // only logged, not compared with WARP_PROTO_VERSION.
  private fun handleSessionSettingsResponse(payload: ByteArray) {
    try {
      val settings = SessionSettings.parseFrom(payload)
      if (settings.hasSupportedVersions()) {
        BLog.i(
            TAG,
            "Device versions: min=${settings.supportedVersions.minVersion}" +
                ", max=${settings.supportedVersions.maxVersion}",
        )
      }
      lifecycleListeners.forEach { it.connected() }
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to parse SessionSettings response", e)
      lifecycleListeners.forEach { it.connected() }
    }
  }

  private fun handleCodecConfig(payload: ByteArray) {
    BLog.d(TAG, "Received codec config, size=${payload.size}")
    // Codec configuration goes to the same consumers as frames, with timestamp 0 and the config
    // flag set to true for encoded listeners.
    val buffer = ByteBuffer.wrap(payload)
    if (streamingStateData.decodedVideoForwarding || streamingStateData.surface != null) {
      streamingStateData.videoDecoder?.enqueue(buffer, 0L)
    }
    if (streamingStateData.encodedVideoForwarding) {
      videoListeners.forEach { it.encodedVideoFrameReceived(true, buffer.duplicate(), 0L) }
    }
  }

  /**
   * Handle UserEventNotification from the device: a REQUEST_SG_CAMERA_ON action starts
   * streaming; other actions are only logged.
   */
  private fun handleUserEventNotification(payload: ByteArray) {
    try {
      val notification = UserEventNotification.parseFrom(payload)
      BLog.i(TAG, "Received UserEventNotification: ${notification.userEventAction}")
      // A device-initiated start takes the same path as an app call: decoders are rebuilt and the
      // handshake restarts.
      if (notification.userEventAction == UserEventAction.USER_EVENT_ACTION_REQUEST_SG_CAMERA_ON) {
        startStreaming()
      }
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to parse UserEventNotification", e)
    }
  }

  // Control stream actions (MEDIA_STREAMING_CONTROL channel, coordination message types)

  private fun sendControlStreamRequest(action: ControlStreamAction) {
    // The action is recorded before sending, so a fast response is read against this action; it is
    // recorded even if the send then throws.
    lastControlStreamAction = action
    val request = ControlStreamRequest.newBuilder().setAction(action).build()
    // A failed send is only logged at debug level and does not reach error listeners.
    try {
      warpTransport.sendCoordinationMessage(
          MessageType.MESSAGE_TYPE_CONTROL_STREAM_REQUEST.ordinal, request.toByteArray())
    } catch (e: Exception) {
      BLog.d(TAG, "sendControlStreamRequest($action) failed: ${e.message}")
    }
  }

  /**
   * Coroutine on [coroutineScope] that waits for the handshake acks and then issues video_start
   * (and audio_start if audio is enabled). Cancelled on restart, stop and terminate.
   */
  private var handshakeJob: Job? = null

  /**
   * Per-channel handshake completion signals for the post-control_start video/audio setup. Each
   * deferred is completed on the matching ConfigureVideo/AudioStreamResponse (and on
   * ControlStreamResponse for the start ack). [startStreamHandshake] awaits all enabled deferreds
   * before sending [sendVideoStartRequest].
   */
  @Volatile
  private var handshakeAcks: Map<HandshakeAck, CompletableDeferred<Unit>> = emptyMap()

  /**
   * Last control stream action we sent; used to interpret the next [ControlStreamResponse].
   */
  @Volatile private var lastControlStreamAction: ControlStreamAction =
      ControlStreamAction.CONTROL_STREAM_ACTION_NONE

  // Acks that the current handshake does not expect (for example, audio with audio disabled) find
  // no entry and are ignored. Completing an already completed deferred has no effect, so duplicate
  // responses are harmless.
  private fun completeHandshakeAck(ack: HandshakeAck) {
    handshakeAcks[ack]?.complete(Unit)
  }

  // Keys of handshakeAcks, one per response the start handshake can wait for.
  private enum class HandshakeAck {
    CONTROL_START,
    VIDEO_CONFIGURE,
    AUDIO_CONFIGURE,
  }

  /**
   * Send control:start and the video/audio configure requests, then launch a coroutine on
   * [coroutineScope] that awaits the matching acks with a single [awaitAll] before sending
   * `video_start` (and `audio_start` when audio is enabled and a format is set).
   */
  private fun startStreamHandshake() {
    // Cancelling the previous coroutine keeps an older handshake from sending start requests after
    // a restart; replacing the map below means late acks only complete the new deferreds.
    handshakeJob?.cancel()
    // The audio ack is expected only when audio is enabled and a format is set, because
    // configureAudioStream sends nothing without a format and the wait would never end. For
    // example, audioEnabled true with audioFormat null expects CONTROL_START (plus VIDEO_CONFIGURE
    // if a video format exists) and sends no audio start.
    val audioEnabledAndFormatSet =
        streamingStateData.audioEnabled && streamingStateData.audioFormat != null
    val expected =
        buildMap<HandshakeAck, CompletableDeferred<Unit>> {
              put(HandshakeAck.CONTROL_START, CompletableDeferred())
              if (streamingStateData.videoFormat != null) {
                put(HandshakeAck.VIDEO_CONFIGURE, CompletableDeferred())
              }
              if (audioEnabledAndFormatSet) {
                put(HandshakeAck.AUDIO_CONFIGURE, CompletableDeferred())
              }
            }
    // The map is published before any request goes out, so a response that arrives before the
    // coroutine launches still completes its deferred; the field is volatile so the receiving
    // thread sees the new map.
    handshakeAcks = expected
    val awaited = expected.values.toList()

    sendControlStreamRequest(ControlStreamAction.CONTROL_STREAM_ACTION_START)
    configureVideoStream()
    if (streamingStateData.audioEnabled) {
      configureAudioStream()
    }
    handshakeJob =
        coroutineScope.launch {
          // Suspends until every expected deferred is complete, with no timeout; a missing
          // response leaves the start requests unsent until the job is cancelled.
          awaited.awaitAll()
          sendVideoStartRequest()
          if (audioEnabledAndFormatSet) {
            sendAudioStartRequest()
          }
        }
  }

  // Sent after the acks whatever videoEnabled is; only a missing video format skips it, and a
  // transport failure is only logged.
  internal fun sendVideoStartRequest() {
    val format = streamingStateData.videoFormat ?: return
    try {
      warpTransport.sendVideoStartRequest(
          format.width,
          format.height,
          format.frameRate,
          format.bitRate,
          format.iFrameInterval,
          format.codec.type,
      )
    } catch (e: Exception) {
      BLog.d(TAG, "sendVideoStartRequest failed: ${e.message}")
    }
  }

  internal fun sendAudioStartRequest() {
    val format = streamingStateData.audioFormat ?: return
    // A non-positive bitrate is sent as null: bitRate 0 gives null, while 64000 is passed through
    // unchanged.
    val bitrate: Int? = if (format.bitRate > 0) format.bitRate else null
    try {
      warpTransport.sendAudioStartRequest(
          WARP_AAC_MIME,
          format.sampleRate,
          format.channelCount,
          bitrate,
          audioRequestNonce.incrementAndGet(),
      )
    } catch (e: Exception) {
      BLog.d(TAG, "sendAudioStartRequest failed: ${e.message}")
    }
  }

  private fun sendVideoEndRequest() {
    try {
      warpTransport.sendVideoEndRequest()
    } catch (e: Exception) {
      BLog.d(TAG, "sendVideoEndRequest failed: ${e.message}")
    }
  }

  private fun sendAudioEndRequestIfNeeded() {
    // The audio end request is sent whenever an audio format is registered, even with audio
    // disabled, which mirrors the format check on the start side.
    streamingStateData.audioFormat ?: return
    try {
      warpTransport.sendAudioEndRequest()
    } catch (e: Exception) {
      BLog.d(TAG, "sendAudioEndRequest failed: ${e.message}")
    }
  }

  // Chunks are appended into one reusable direct buffer until the chunk marked last, which turns
  // the collected bytes into a single photo for the photo listeners.
  private fun handlePhotoChunk(data: ByteArray, isLast: Boolean) {
    var buffer = photoCastBuffer ?: return
    // After an overflow, every chunk of that photo is swallowed; the last one resets the flag and
    // reports the failure.
    if (photoOverflowed) {
      if (isLast) {
        photoOverflowed = false
        // No payload: the stream reports the capture as failed instead of a truncated photo.
        photoListeners.forEach { it.capturedPhotoReceived(PhotoData(PhotoType.HEIC, null, null)) }
      }
      return
    }

    // When the chunk does not fit, the new capacity is twice the bytes needed so far. For example,
    // 983,000 bytes written plus a 1,000-byte chunk gives (983,000 + 1,000) * 2 = 1,966,000 bytes.
    // The capacity stops at MAX_PHOTO_BUFFER_SIZE (20 * 1024 * 1024 = 20,971,520); a photo that
    // needs more is discarded.
    if (buffer.remaining() < data.size) {
      // For example, 12,000,000 bytes written plus a 1,000,000-byte chunk needs 13,000,000;
      // doubling gives 26,000,000, which is capped to 20,971,520. The discard check uses the
      // needed size, not the capped one.
      val needed = buffer.position() + data.size
      val newSize = minOf(needed * 2, MAX_PHOTO_BUFFER_SIZE)
      if (needed > MAX_PHOTO_BUFFER_SIZE) {
        BLog.e(TAG, "Photo exceeds max buffer size ($MAX_PHOTO_BUFFER_SIZE bytes), discarding")
        // Clearing resets the position so the next photo starts at zero in the same buffer.
        buffer.clear()
        // If the chunk that overflowed is itself the last one, the failure is reported now;
        // otherwise the flag drops the remaining chunks.
        photoOverflowed = !isLast
        if (isLast) photoListeners.forEach { it.capturedPhotoReceived(PhotoData(PhotoType.HEIC, null, null)) }
        return
      }
      val newBuffer = ByteBuffer.allocateDirect(newSize)
      // Flipping exposes the bytes written so far; after the copy, the new buffer's position sits
      // at their end, so the put below appends the chunk.
      buffer.flip()
      newBuffer.put(buffer)
      // The enlarged buffer replaces the old one and is kept for later photos rather than shrunk
      // back.
      photoCastBuffer = newBuffer
      buffer = newBuffer
    }
    buffer.put(data)

    if (isLast) {
      // The bytes are copied into a heap array so listeners hold data that does not change when
      // the reused buffer is cleared and refilled.
      buffer.flip()
      val fullData = ByteArray(buffer.remaining())
      buffer.get(fullData)
      buffer.clear()

      // Every assembled photo is reported as HEIC.
      val photoData = PhotoData(PhotoType.HEIC, ByteBuffer.wrap(fullData), null)
      photoListeners.forEach { it.capturedPhotoReceived(photoData) }
    }
  }

  // Decoder setup

  private fun setupVideoDecoder() {
    // A decoder is built only when decoded frames or surface rendering are wanted; any previous
    // decoder is released first, and the default format is used when none is registered.
    if (streamingStateData.decodedVideoForwarding || streamingStateData.surface != null) {
      streamingStateData.videoDecoder?.release()
      val format = streamingStateData.videoFormat ?: VideoFormat.defaultFormat
      val decoder = videoDecoderFactory(format)
      // Rendering to the surface is on exactly when a surface is registered; the decoded-frame
      // callback is attached only when decoded forwarding is on.
      decoder.setRenderToSurface(streamingStateData.surface != null)
      decoder.setPreviewSurface(streamingStateData.surface)
      if (streamingStateData.decodedVideoForwarding) {
        decoder.setOnDecodedVideoAvailable { buffer, width, height, ts ->
          videoListeners.forEach {
            it.decodedVideoFrameReceived(
                buffer, width ?: format.width, height ?: format.height, ts)
          }
        }
      }
      decoder.ensureCodecsCreated()
      decoder.configure()
      streamingStateData.videoDecoder = decoder
    }
  }

  private fun setupAudioDecoder() {
    // An audio decoder exists only for decoded forwarding; the previous one is stopped before a
    // new one is made from the registered or default format.
    if (streamingStateData.decodedAudioForwarding) {
      streamingStateData.audioDecoder?.stop()
      streamingStateData.audioDecoder =
          audioDecoderFactory(streamingStateData.audioFormat ?: AudioFormat.defaultFormat).also {
              decoder ->
            decoder.createDecoder()
            decoder.setOnDecodedAudioAvailable { channels, data, ts ->
              audioListeners.forEach { it.decodedAudioFrameReceived(channels, data, ts) }
            }
          }
    }
  }

  // EventCoordinator overrides

  override fun registerToReceiveEncodedVideo(enabled: Boolean) {
    // Forwarding flags are read per frame, so encoded forwarding changes take effect on the next
    // frame; decoded forwarding and the surface also decide at StartStreaming whether a decoder is
    // built.
    streamingStateData.encodedVideoForwarding = enabled
  }

  override fun registerToReceiveEncodedAudio(enabled: Boolean) {
    streamingStateData.encodedAudioForwarding = enabled
  }

  override fun registerToReceiveDecodedVideo(enabled: Boolean) {
    streamingStateData.decodedVideoForwarding = enabled
  }

  override fun registerToReceiveDecodedAudio(enabled: Boolean) {
    streamingStateData.decodedAudioForwarding = enabled
  }

  // The surface is used only when the next StartStreaming sets up the video decoder.
  override fun registerRenderingSurface(surface: Surface) {
    streamingStateData.surface = surface
  }

  // The format is read by the configure request, video start and decoder setup, so a change
  // applies at the next stream start.
  override fun registerCustomVideoFormat(videoFormat: VideoFormat) {
    streamingStateData.videoFormat = videoFormat
  }

  override fun registerCustomAudioFormat(audioFormat: AudioFormat) {
    streamingStateData.audioFormat = audioFormat
  }

  override fun registerCustomPhotoFormat(photoFormat: PhotoFormat) {
    streamingStateData.photoFormat = photoFormat
  }

  override fun registerVideoStreamingEnabled(enabled: Boolean) {
    streamingStateData.videoEnabled = enabled
  }

  override fun registerAudioStreamingEnabled(enabled: Boolean) {
    streamingStateData.audioEnabled = enabled
  }

  // Read only when session settings are sent after registration.
  override fun registerPhotoCaptureEnabled(enabled: Boolean) {
    streamingStateData.photoCaptureEnabled = enabled
  }

  // True from connect until a channel error, a close or terminate clears the channel.
  fun isChannelHealthy(): Boolean = streamingStateData.mediaStreamChannel != null

  override fun capturePhoto() {
    // The capture result comes back as photo chunks through handlePhotoChunk, not as a return
    // value.
    sendEvent(StreamingStateFlowEvent.CapturePhoto)
  }

  override fun registerEventListener(listener: EventListener) {
    BLog.d(TAG, "registerEventListener: ${listener::class.simpleName}")
    // A listener that implements several interfaces is added only to the list of the first
    // matching branch; other types are ignored.
    when (listener) {
      is MetaWearablesDATVideoEventListener -> videoListeners.add(listener)
      is MetaWearablesDATAudioEventListener -> audioListeners.add(listener)
      is MetaWearablesDATPhotoEventListener -> photoListeners.add(listener)
      is MetaWearablesDATHealthEventListener -> healthListeners.add(listener)
      is MetaWearablesDATLifecycleEventListener -> lifecycleListeners.add(listener)
      is MetaWearablesDATErrorEventListener -> errorListeners.add(listener)
    }
  }

  // Like the other actions below, this only forwards an event to sendEvent, where the work
  // happens.
  override fun connect() {
    sendEvent(StateFlowEvent.StartConnection)
  }

  override fun startStreaming() {
    sendEvent(StreamingStateFlowEvent.StartStreaming)
  }

  override fun stopStreaming() {
    sendEvent(StreamingStateFlowEvent.StopStreaming)
  }

  override fun disconnect() {
    sendEvent(StateFlowEvent.StartDisconnect)
  }

  override fun sendEvent(event: Event) {
    BLog.d(TAG, "sendEvent: $event")
    // Events that match no branch are ignored apart from the debug log.
    when {
      event is StateFlowEvent.StartConnection -> {
        openChannelAndRegister()
      }
      event is StreamingStateFlowEvent.StartStreaming -> {
        // Configure local codecs/surface immediately so frames have a destination as soon as the
        // device starts producing them; waiting for the handshake acks runs on a coroutine.
        setupVideoDecoder()
        // Decoders are switched on before the handshake starts, so frames that arrive right after
        // video_start are consumed.
        streamingStateData.videoDecoder?.active = true
        setupAudioDecoder()
        streamingStateData.audioDecoder?.start()
        startStreamHandshake()
      }
      event is StreamingStateFlowEvent.StopStreaming -> {
        // Cancel any in-flight handshake so a late video/audio start request can't undo the stop.
        handshakeJob?.cancel()
        streamingStateData.videoDecoder?.active = false
        streamingStateData.audioDecoder?.stop()
        // End requests follow the local stop; the control STOP request is sent only on disconnect
        // and terminate.
        sendVideoEndRequest()
        sendAudioEndRequestIfNeeded()
      }
      event is StateFlowEvent.StartDisconnect -> {
        // Disconnect stops local decoding and sends control STOP but leaves the channel open.
        streamingStateData.videoDecoder?.active = false
        streamingStateData.audioDecoder?.stop()
        sendControlStreamRequest(ControlStreamAction.CONTROL_STREAM_ACTION_STOP)
      }
      event is StreamingStateFlowEvent.CapturePhoto -> {
        val notification =
            UserEventNotification.newBuilder()
                .setUserEventAction(UserEventAction.USER_EVENT_ACTION_REQUEST_PHOTO_CAPTURE)
                .build()
        // The request goes out as a user event notification; the device answers with photo chunks
        // handled by handlePhotoChunk.
        warpTransport.sendCoordinationMessage(
            MessageType.MESSAGE_TYPE_USER_EVENT_NOTIFICATION.ordinal,
            notification.toByteArray(),
        )
      }
    }
  }

  override fun terminate() {
    BLog.d(TAG, "Terminating")

    // The handshake is cancelled first so no start request can follow the end requests, and the
    // end and STOP requests are sent while the channel is still open, before decoders are released
    // and the channel is closed.
    handshakeJob?.cancel()
    sendVideoEndRequest()
    sendAudioEndRequestIfNeeded()
    sendControlStreamRequest(ControlStreamAction.CONTROL_STREAM_ACTION_STOP)

    streamingStateData.videoDecoder?.release()
    streamingStateData.videoDecoder = null
    streamingStateData.audioDecoder?.stop()
    streamingStateData.audioDecoder = null
    streamingStateData.mediaStreamChannel?.close()
    streamingStateData.mediaStreamChannel = null

    // Listeners are cleared last, after the decoders and channel are shut down.
    lifecycleListeners.clear()
    videoListeners.clear()
    audioListeners.clear()
    photoListeners.clear()
    errorListeners.clear()
    healthListeners.clear()
  }

  private companion object {
    private const val TAG = "DAT:STREAM:WarpEventCoordinator"
    private const val DOFF_TIMER_SEC = 15
    private const val INACTIVITY_TIMER_SEC = 360
    private const val WARP_PROTO_VERSION = 100
    private const val WARP_AAC_MIME = "audio/aac"
    /**
     * Upper bound on the photo buffer used by handlePhotoChunk; a photo needing more bytes is
     * reported with no data.
     */
    private const val MAX_PHOTO_BUFFER_SIZE = 20 * 1024 * 1024 // 20MB
  }
}
