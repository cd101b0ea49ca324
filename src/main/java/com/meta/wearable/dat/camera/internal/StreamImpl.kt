/*
 * Runs a camera stream on one device session. start() looks up the linked device and moves the
 * state from STOPPED to STARTING. A control coordinator, built on a channel shared through the
 * session manager, asks the device to start; once the device accepts, a media coordinator is set
 * up with this class's listener objects and connected, and its CONNECTED callback begins
 * streaming. Frames from the media coordinator move the state to STREAMING and are emitted on
 * videoStream, while lower-layer errors, health events and disconnects go through handleError,
 * which logs analytics, emits on errorStream and may stop the stream. One photo capture at a time
 * is held as a continuation that the photo listener, a timeout or a disconnect completes, and
 * onClose tears down both coordinators and the scope and ends in CLOSED.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.meta.wearable.dat.camera.internal

import com.facebook.debug.log.BLog
import com.facebook.wearable.common.concurrency.coroutines.WearableCoroutineScopes
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.internal.codec.types.PhotoFormat
import com.meta.wearable.dat.camera.internal.codec.types.PhotoType
import com.meta.wearable.dat.camera.internal.codec.types.VideoFormat
import com.meta.wearable.dat.camera.internal.coordinator.intf.EventCoordinator
import com.meta.wearable.dat.camera.internal.events.Error
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATErrorEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATHealthEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATLifecycleEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATPhotoEventListener
import com.meta.wearable.dat.camera.internal.listeners.MetaWearablesDATVideoEventListener
import com.meta.wearable.dat.camera.types.CaptureError
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoFrame
import com.meta.wearable.dat.camera.types.VideoQuality
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.internal.analytics.Analytics
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKStreamSessionEvent
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKStreamSessionEventType
import com.meta.wearable.dat.core.internal.device.DeviceManager
import com.meta.wearable.dat.core.internal.session.DwaCapabilityChannel
import com.meta.wearable.dat.core.internal.session.SessionManager
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics
import com.meta.wearable.dat.core.session.Capability
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.DeviceIdentifier

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.reflect.KClass

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The managers default to the ones Wearables holds and supply device metadata, linked-device
 * lookup and the shared control channel.
 */
internal class StreamImpl(
    parentSession: DeviceSession,
    private val streamConfiguration: StreamConfiguration,
    private val deviceManager: DeviceManager = Wearables.deviceManager,
    private val sessionManager: SessionManager = Wearables.sessionManager,
) : Capability(parentSession), Stream {

  /**
   * Monitor taken by ensureCoroutineScope, handleError, the control-coordinator listener
   * callbacks, parts of start() and onClose, so their reads and writes of the shared fields do not
   * interleave with each other.
   */
  private val lock = Any()
  /**
   * Tracks startup phases: start() resets and starts it, connectActiveDevice opens the
   * "connection" phase, and the lifecycle callbacks end that phase with a success or failure
   * outcome.
   */
  private val qplTracker = StreamInitQPLTracker()

  /**
   * Fixed for the life of the object; start() copies it back into activeDeviceIdentifier after a
   * disconnect has cleared that field.
   */
  private val deviceIdentifier = parentSession.device
  /**
   * Resolved in start(); while it is null connectActiveDevice returns early, and the CONNECTED
   * callback restarts the tracker.
   */
  internal var activeDevice: LinkedDevice? = null
  /**
   * Created by the first start() and cleared by onClose, so every analytics event between them
   * carries the same id; events outside that window carry null.
   */
  internal var sessionId: String? = null

  /**
   * With DROP_OLDEST, tryEmit never fails or suspends: a collector lagging by more than 16 errors
   * loses the oldest ones, and errors emitted with no collector are not kept.
   */
  private val _errors = MutableSharedFlow<StreamError>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  override val errorStream: SharedFlow<StreamError> = _errors.asSharedFlow()

  /**
   * Media coordinator set by startCoordinatorConnection and cleared by disconnectActiveDevice and
   * onClose; capturePhoto treats null as a disconnected device.
   */
  internal var coordinator: EventCoordinator? = null

  /**
   * Set just before the media coordinator connects. The CONNECTED callback clears it with
   * getAndSet, so startStreaming runs once per connect even if CONNECTED is reported again.
   */
  internal var isStartStreamPending = AtomicBoolean(false)

  /**
   * Pending capturePhoto() request state.
   *
   * Only one photo capture can be in-flight at a time. This holds the coroutine continuation for
   * the duration of the capture request.
   */
  internal class PhotoCaptureRequest(
      val continuation: CancellableContinuation<DatResult<PhotoData, CaptureError>>
  )

  /**
   * A capture claims this slot with compareAndSet from null. The photo listener, the timeout path
   * and disconnectActiveDevice each empty it with getAndSet(null), and only the one that gets a
   * non-null request resumes the continuation.
   */
  internal val photoCaptureRequest = AtomicReference<PhotoCaptureRequest?>(null)
  internal var activeDeviceIdentifier: DeviceIdentifier? = deviceIdentifier
  internal var coroutineScope: CoroutineScope? = null

  /**
   * Built once at construction from streamConfiguration; frames take their width and height from
   * it, and it is registered as the media coordinator's video format.
   */
  internal val videoFormat = createVideoFormat()
  /**
   * Taken from elapsedRealtime in start(); onClose turns it into a duration in seconds and clears
   * it, so each start yields at most one duration event.
   */
  internal var streamSessionStartElapsedMs: Long? = null
  @Volatile internal var dwaChannel: DwaCapabilityChannel? = null
  /**
   * Current control coordinator; its listener callbacks compare against it by identity and ignore
   * events from one that has been replaced.
   */
  internal var streamEventCoordinator: StreamEventCoordinator? = null
  internal var dwaBootstrapGeneration: Int = 0

  /**
   * connectActiveDevice moves STOPPED to STARTING, the first frame moves to STREAMING, lower-layer
   * errors move STREAMING to PAUSED and the next frame back, stops and failures return to STOPPED,
   * and only onClose sets CLOSED.
   */
  internal val _state = MutableStateFlow(StreamState.STOPPED)
  override val state: StateFlow<StreamState> = _state.asStateFlow()

  /**
   * Holds up to 30 frames; a slow collector sees the newest frames, and the codec callbacks never
   * wait on it.
   */
  private val _videoStream = MutableSharedFlow<VideoFrame>(extraBufferCapacity = 30, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  override val videoStream: Flow<VideoFrame> = _videoStream.asSharedFlow()

  /**
   * Lazy, so each listener is built once and the same instance is registered with every media
   * coordinator this object creates.
   */
  internal val lifecycleEventListener by lazy {
    object : MetaWearablesDATLifecycleEventListener {
      override fun onStateChanged(state: DwL2CAPStreamingService.State, error: Error?) {
        BLog.d(TAG, "onStateChanged() state=$state error=$error")
        // Callbacks that arrive after the coordinator has been cleared by a disconnect or close
        // change nothing.
        val coordinator = this@StreamImpl.coordinator ?: return

        when (state) {
          DwL2CAPStreamingService.State.CONNECTED -> {
            // endPhase returns the measured connection time, which the tracker then stores
            // separately.
            val connectTimeMs =
                qplTracker.endPhase("connection", annotations = mapOf("outcome" to "success"))
            qplTracker.setConnectTime(connectTimeMs)
            qplTracker.point("start_stream_start")

            // Only the first CONNECTED after startCoordinatorConnection armed the flag starts
            // streaming; a repeated CONNECTED only records timings.
            if (isStartStreamPending.getAndSet(false)) {
              if (activeDevice == null) {
                BLog.d(TAG, "Starting QPL for connecting with virtual device from live sandbox")
                qplTracker.start()
              }

              coordinator.startStreaming()
            }
          }
          DwL2CAPStreamingService.State.DISCONNECTED -> {
            // For example an error with code 5 and msg "reset" gives "5: reset"; without an error
            // the reason is "disconnected".
            val reason = error?.let { "${it.code}: ${it.msg}" } ?: "disconnected"
            val connectTimeMs =
                qplTracker.endPhase(
                    phase = "connection",
                    fail = true,
                    errorCode = reason,
                    annotations = mapOf("outcome" to "failed"),
                )
            qplTracker.setConnectTime(connectTimeMs)
            isStartStreamPending.set(false)
            // When the service gives no error, a DEVICE_ERROR with the reason is built so
            // handleError always has one to classify.
            handleError(
                error
                    ?: Error(
                        Error.ErrorCategory.DEVICE_ERROR,
                        Error.LifecycleError.DISCONNECTED_DEVICE,
                        reason,
                    ),
                "Device disconnected",
            )
            this@StreamImpl.coordinator?.disconnect()
            // Forced to STOPPED whatever handleError decided, because the media link is gone
            // either way.
            _state.update { StreamState.STOPPED }
          }
          DwL2CAPStreamingService.State.DISABLED -> {
            // Handled like DISCONNECTED, but the failure is recorded with the fixed code
            // "service_disabled".
            val connectTimeMs =
                qplTracker.endPhase(
                    phase = "connection",
                    fail = true,
                    errorCode = "service_disabled",
                    annotations = mapOf("outcome" to "failed"),
                )
            qplTracker.setConnectTime(connectTimeMs)
            isStartStreamPending.set(false)
            handleError(
                error
                    ?: Error(
                        Error.ErrorCategory.DEVICE_ERROR,
                        Error.LifecycleError.DISCONNECTED_DEVICE,
                        "streaming service disabled",
                    ),
                "Streaming service disabled",
            )
            this@StreamImpl.coordinator?.disconnect()
            _state.update { StreamState.STOPPED }
          }
        }
      }

      /**
       * Device name and MTU are only recorded on the tracker; they do not change stream state.
       */
      override fun onDeviceChanged(deviceName: String) {
        BLog.d(TAG, "onDeviceChanged() $deviceName")
        qplTracker.setDeviceName(deviceName)
      }

      override fun onMTUChanged(mtu: Int) {
        BLog.d(TAG, "onMTUChanged() $mtu")
        qplTracker.setConfiguredMTU(mtu)
      }
    }
  }
  internal val photoEventListener by lazy {
    object : MetaWearablesDATPhotoEventListener {

      override fun capturedPhotoReceived(photo: com.meta.wearable.dat.camera.internal.events.PhotoData) {
        // Taking the request out first makes this listener its sole completer; a photo that
        // arrives with no pending request, for example after a timeout, is dropped.
        val pendingRequest =
            photoCaptureRequest.getAndSet(null)
                ?: return

        // BITMAP uses rawBitmap and HEIC uses encodedPhoto. If the field for the reported type is
        // null, a decode failure is logged and the caller gets CaptureFailed instead of data.
        val photoCaptureResult =
            when (photo.type) {
              PhotoType.BITMAP ->
                  photo.rawBitmap?.let { PhotoData.Bitmap(it) }
              PhotoType.HEIC ->
                  photo.encodedPhoto?.let { PhotoData.HEIC(it) }
            }
                ?.let { DatResult.success<PhotoData, CaptureError>(it) }
                ?: run {
                  logStreamSessionEvent(
                      WearablesSDKStreamSessionEventType.STREAM_SESSION_ERROR,
                      error =
                          DatErrorAnalytics
                              .fromDatError(CaptureError.CaptureFailed)
                              .withInternalError(
                                  "photo_capture_decode_failed: Photo data received but was null",
                              ),
                      deviceId = activeDeviceIdentifier,
                  )
                  DatResult.failure<PhotoData, CaptureError>(CaptureError.CaptureFailed)
                }

        // tryResume returns a token only while the continuation is still active, so a capture
        // already cancelled by its timeout is not resumed twice; completeResume is the internal
        // coroutine API that the file-level OptIn allows.
        pendingRequest.continuation.tryResume(photoCaptureResult)?.let {
            pendingRequest.continuation.completeResume(it)
        }
      }
    }
  }
  internal val videoEventListener by lazy {
    object : MetaWearablesDATVideoEventListener {
      /**
       * SPS and PPS sizes are only logged; the parameter sets are not passed on.
       */
      override fun onCodecConfigReceived(sps: ByteArray, pps: ByteArray) {
        BLog.d(TAG, "onCodecConfigReceived() spsSize=${sps.size} ppsSize=${pps.size}")
      }

      override fun onDecodedVideoDataReceived(
          bufferPos: Int,
          rgba: ByteArray,
          presentationTimeStamp: Long,
          arrivalTimeStamp: Long,
      ) {
        // A frame moves STARTING and PAUSED to STREAMING. This is how STARTING completes and how
        // PAUSED resumes after a lower-layer error; frames still in flight after a stop leave
        // STOPPED as it is.
        val state = _state.value
        if (state == StreamState.PAUSED) {
          BLog.d(TAG, "Resuming from PAUSED -> STREAMING after video data")
          _state.update { StreamState.STREAMING }
        } else if (state == StreamState.STARTING) {
          BLog.d(TAG, "Transitioning from $state -> STREAMING")
          _state.update { StreamState.STREAMING }
        }
        // Width and height come from the configured videoFormat rather than from the buffer, and
        // the presentation timestamp becomes the frame timestamp.
        _videoStream.tryEmit(
            VideoFrame(
                buffer = rgba,
                width = videoFormat.width,
                height = videoFormat.height,
                shouldRender = true,
                isIdleAnimation = false,
                timestamp = presentationTimeStamp,
            ))
      }

      /**
       * Receives frames only when compressVideo registered encoded delivery; the state changes
       * match the decoded path.
       */
      override fun onEncodedVideoDataReceived(
          bufferPos: Int,
          buffer: ByteArray,
          presentationTimeStamp: Long,
          arrivalTimeStamp: Long,
      ) {
        val state = _state.value
        if (state == StreamState.PAUSED) {
          BLog.d(TAG, "Resuming from PAUSED -> STREAMING after video data")
          _state.update { StreamState.STREAMING }
        } else if (state == StreamState.STARTING) {
          BLog.d(TAG, "Transitioning from $state -> STREAMING")
          _state.update { StreamState.STREAMING }
        }
        _videoStream.tryEmit(
            VideoFrame(
                buffer = buffer,
                width = videoFormat.width,
                height = videoFormat.height,
                shouldRender = true,
                isIdleAnimation = false,
                timestamp = presentationTimeStamp,
            ))
      }

      /**
       * Frame timing info is ignored.
       */
      override fun onVideoFrameArrivalTimingInfo(timingInfo: VideoFrameTimingInfo) {}
    }
  }
  internal val errorEventListener by lazy {
    object : MetaWearablesDATErrorEventListener {
      /**
       * handleError runs first and may stop the stream; the pause then ignores STOPPED. So a
       * critical error stays STOPPED, while a plain STREAM_ERROR moves STREAMING to PAUSED and
       * STARTING to STOPPED. The media coordinator is disconnected in every case.
       */
      override fun onError(error: Error, description: String?) {
        BLog.d(TAG, "onError() $error")
        val message = description ?: error.msg
        handleError(error, message)
        pauseStreamFromLowerLayer()
        coordinator?.disconnect()
      }
    }
  }
  internal val healthEventListener by lazy {
    object : MetaWearablesDATHealthEventListener {
      /**
       * Each health error is passed to handleError, and whether the stream stops depends on the
       * StreamError that fromCameraError maps it to.
       */
      override fun onPeakPowerLimitEvent(event: PeakPowerLimitEvent) {
        BLog.e(TAG, "onPeakPowerLimitEvent() $event")
        val error = Error(Error.ErrorCategory.HEALTH, Error.HealthError.PEAK_POWER_LIMIT, "")
        handleError(error, "Peak power limit event")
      }

      /**
       * Only logged; the stream keeps its state.
       */
      override fun onConnectionUnstable(percentDropped: Float) {
        BLog.w(TAG, "onConnectionUnstable() percentDropped=$percentDropped")
      }

      override fun onBatteryLow() {
        BLog.e(TAG, "onBatteryLow")
        val error = Error(Error.ErrorCategory.HEALTH, Error.HealthError.BATTERY_LOW, "")
        handleError(error, "")
      }

      override fun onThermal(isHot: Boolean) {
        BLog.e(TAG, "onThermal() isHot=$isHot")
        // Cooling down (isHot false) is ignored; nothing resumes a stream that a thermal error
        // stopped.
        if (!isHot) {
          return
        }
        val error = Error(Error.ErrorCategory.HEALTH, Error.HealthError.THERMAL, "")
        handleError(error, "Thermal event")
      }
    }
  }

  /**
   * Builds and logs one analytics event. Firmware info is looked up only when a deviceId is
   * passed, an error sets both the error and its type, and a duration is added only when given.
   */
  fun logStreamSessionEvent(
      eventType: WearablesSDKStreamSessionEventType,
      error: DatErrorAnalytics? = null,
      deviceId: DeviceIdentifier? = null,
      durationSeconds: Int? = null,
  ) {
    WearablesSDKStreamSessionEvent(Analytics)
        .setEventType(eventType)
        .setSessionId(sessionId)
        .setUsesDam(true)
        .setDeviceSocBuildVersion(
            deviceId?.let { deviceManager.getDeviceMetadata(it)?.firmwareInfo })
        .apply {
          error?.let {
            setDatError(it)
            setErrorType(it.type)
          }
          durationSeconds?.let { setDurationSeconds(it) }
        }
        .log()
  }

  /**
   * Keeps an existing id, so repeated start() calls before onClose share one session id.
   */
  private fun ensureSessionId() {
    if (sessionId == null) {
      sessionId = UUID.randomUUID().toString()
    }
  }

  // Lazily creates the scope shared by the coordinators; recreated after close.
  private fun ensureCoroutineScope(): CoroutineScope =
      synchronized(lock) {
        coroutineScope
            ?: WearableCoroutineScopes.applicationScope(WearableDispatchers.io()).also {
              coroutineScope = it
            }
      }

  /**
   * Runs under lock. The listed severe errors are emitted and stop the stream. STREAM_ERROR is not
   * emitted and only sets STOPPED when it comes from STREAM_START before streaming began: a start
   * failure during STARTING stops, but the same error during STREAMING changes nothing here.
   */
  internal fun handleError(error: Error, errorMessage: String) {
    synchronized(lock) {
      val streamError = StreamError.fromCameraError(error)
      // A raw multi-line string, so the logged message keeps its line breaks and indentation.
      val errorMsg: String =
          """
            $errorMessage: code=${error.code}, msg:${error.msg} category=${error.category},
            streamError=$streamError, currentStreamState: ${_state.value}
          """
      logStreamSessionEvent(
          WearablesSDKStreamSessionEventType.STREAM_SESSION_ERROR,
          error =
              DatErrorAnalytics.fromDatError(streamError).withInternalError(errorMsg),
          deviceId = activeDeviceIdentifier,
      )
      BLog.e(TAG, errorMsg)

      when (streamError) {
        StreamError.CRITICAL_STREAM_ERROR,
        StreamError.PERMISSIONS_DENIED,
        StreamError.HINGE_CLOSED,
        StreamError.THERMAL_HOT,
        StreamError.PEAK_POWER_LIMIT,
        StreamError.BATTERY_LOW,
        StreamError.TIMEOUT -> {
          _errors.tryEmit(streamError)
          stopStream()
        }
        StreamError.STREAM_ERROR -> {
          if (error.category == Error.ErrorCategory.STREAM_START &&
              _state.value != StreamState.STREAMING) {
            _state.update { StreamState.STOPPED }
          }
        }
      }
    }
  }

  /**
   * coerceIn(last, first) needs SUPPORTED_FRAME_RATES non-empty and in descending order, otherwise
   * it throws. The result is the highest supported rate not above the request: for a list such as
   * 30, 24, 15, a request of 20 gives 15 and 60 gives 30.
   */
  internal fun getFrameRate(frameRate: Int): Int {
    val fr = VideoFormat.SUPPORTED_FRAME_RATES
    val requested = frameRate.coerceIn(fr.last(), fr.first())
    return fr.first { requested >= it }
  }

  /**
   * Pairs are width to height, so every size is portrait.
   */
  internal fun getVideoResolution(videoQuality: VideoQuality): Pair<Int, Int> =
      when (videoQuality) {
        VideoQuality.HIGH -> 720 to 1280
        VideoQuality.MEDIUM -> 504 to 896
        VideoQuality.LOW -> 360 to 640
      }

  /**
   * Only size and frame rate are overridden; the codec and other fields keep the default format's
   * values.
   */
  internal fun createVideoFormat(): VideoFormat {
    val format = VideoFormat.defaultFormat
    val (width, height) = getVideoResolution(streamConfiguration.videoQuality)
    return format.copy(
        width = width,
        height = height,
        frameRate = getFrameRate(streamConfiguration.frameRate),
    )
  }

  /**
   * Must run before connect so that events from the start of the connection reach the listeners.
   * compressVideo decides whether frames arrive through onEncodedVideoDataReceived or
   * onDecodedVideoDataReceived.
   */
  internal fun configureCoordinator(coordinator: EventCoordinator) {
    coordinator.registerEventListener(lifecycleEventListener)
    coordinator.registerEventListener(healthEventListener)
    coordinator.registerEventListener(photoEventListener)
    coordinator.registerEventListener(videoEventListener)
    coordinator.registerEventListener(errorEventListener)
    coordinator.registerPhotoCaptureEnabled(true)
    coordinator.registerCustomPhotoFormat(PhotoFormat.defaultFormat)
    coordinator.registerVideoStreamingEnabled(true)
    coordinator.registerCustomVideoFormat(videoFormat)
    if (streamConfiguration.compressVideo) {
      coordinator.registerToReceiveEncodedVideo(true)
    } else {
      coordinator.registerToReceiveDecodedVideo(true)
    }
  }

  /**
   * Proceeds only from STOPPED with a resolved device. Setting STARTING before the bootstrap makes
   * any second call return early.
   */
  internal fun connectActiveDevice() {
    BLog.d(TAG, "connectActiveDevice() state=${_state.value} activeDevice=$activeDeviceIdentifier")
    if (_state.value != StreamState.STOPPED) {
      return
    }

    val device = activeDevice ?: return
    _state.update { StreamState.STARTING }

    activeDeviceIdentifier?.let { id ->
      deviceManager.getDeviceMetadata(id)?.firmwareInfo?.let { model ->
        qplTracker.annotate("device_model", model)
      }
    }
    qplTracker.point("connection_start")
    qplTracker.setCurrentPhase("connection")
    activeDeviceIdentifier?.let { id -> bootstrapDamStream(device, id) }
  }

  /**
   * Closes the previous control coordinator before building its replacement. If the session
   * manager gives no shared channel, the state falls back to STOPPED and nothing is started.
   */
  private fun bootstrapDamStream(device: LinkedDevice, deviceId: DeviceIdentifier, attempt: Int = 1) {
    dwaBootstrapGeneration += 1

    val channel = sessionManager.getOrCreateDwaChannel(deviceId)
    if (channel == null) {
      BLog.e(TAG, "Could not get shared DWA channel for device $deviceId")
      _state.update { StreamState.STOPPED }
      return
    }

    val scope = ensureCoroutineScope()
    streamEventCoordinator?.close()

    val controlCoordinator =
        StreamEventCoordinator(channel, scope) { openedChannel ->
          dwaChannel = openedChannel
        }
    streamEventCoordinator = controlCoordinator
    controlCoordinator.listener =
        object : StreamEventCoordinator.Listener {
          // Three checks drop a stale acceptance: the active device changed, the state left
          // STARTING (for example after an error stopped it), or a later bootstrap replaced this
          // coordinator. Only then is the media coordinator connected, still under the lock.
          override fun onStartAccepted() {
            synchronized(lock) {
              if (activeDeviceIdentifier != deviceId) return
              if (_state.value != StreamState.STARTING) return
              if (streamEventCoordinator !== controlCoordinator) return

              BLog.i(TAG, "DWA start accepted, connecting WARP media coordinator")
              startCoordinatorConnection(device)
            }
          }

          override fun onStarted() {
            BLog.i(TAG, "Received DWA stream_started event")
          }

          // Sets STOPPED directly without asking the media coordinator to stop.
          override fun onStopped() {
            synchronized(lock) {
              if (activeDeviceIdentifier != deviceId) return
              BLog.i(TAG, "Received DWA stream_stopped event")
              _state.update { StreamState.STOPPED }
            }
          }

          // Logs the control error, emits it on errorStream and stops, without going through
          // handleError's classification.
          override fun onError(message: String, streamError: StreamError) {
            synchronized(lock) {
              if (activeDeviceIdentifier != deviceId) return
              BLog.e(TAG, "DWA stream control error: $message")
              logStreamSessionEvent(
                  WearablesSDKStreamSessionEventType.STREAM_SESSION_ERROR,
                  error = DatErrorAnalytics.fromDatError(streamError).withInternalError("DWA stream control error: $message"),
                  deviceId = activeDeviceIdentifier,
              )
              _errors.tryEmit(streamError)
              _state.update { StreamState.STOPPED }
            }
          }

          // Only the current coordinator may clear dwaChannel, so a replaced one closing late does
          // not wipe the channel its successor opened.
          override fun onClosed() {
            synchronized(lock) {
              if (streamEventCoordinator !== controlCoordinator) return
              dwaChannel = null
            }
          }
        }
    controlCoordinator.start()
  }

  /**
   * Listeners and formats are registered before connect, and the pending flag is set before
   * connect, so a CONNECTED reported during connect still starts streaming.
   */
  private fun startCoordinatorConnection(device: LinkedDevice) {
    val scope = ensureCoroutineScope()
    val warpCoordinator = WarpEventCoordinator(device, scope)

    configureCoordinator(warpCoordinator)

    // A coordinator left from an earlier start is terminated before it is replaced, so its
    // channel and listeners do not outlive it.
    this.coordinator?.terminate()
    this.coordinator = warpCoordinator
    isStartStreamPending.set(true)
    warpCoordinator.connect()
  }

  /**
   * Analytics and tracker reset run before the state check, so a rejected call still logs
   * START_STARTED. Success means the connection has been set off, not that frames flow; callers
   * watch state for STREAMING or STOPPED.
   */
  override fun start(): DatResult<Unit, StreamError> {
    ensureSessionId()
    qplTracker.reset()
    qplTracker.start()
    logStreamSessionEvent(WearablesSDKStreamSessionEventType.STREAM_SESSION_START_STARTED)
    val currentState = _state.value
    if (currentState != StreamState.STOPPED) {
      BLog.w(TAG, "start() called in unexpected state: $currentState")
      return DatResult.failure(StreamError.STREAM_ERROR)
    }

    BLog.d(TAG, "Starting stream")

    synchronized(lock) {
      // Written under the lock because onClose reads and clears it under the same lock.
      streamSessionStartElapsedMs = android.os.SystemClock.elapsedRealtime()
    }

    val (width, height) = getVideoResolution(streamConfiguration.videoQuality)
    qplTracker.annotate("resolution", "${width}x${height}")
    qplTracker.annotate("frame_rate", getFrameRate(streamConfiguration.frameRate))
    qplTracker.annotate("video_codec", createVideoFormat().codec.toString())
    qplTracker.annotate("uses_dam", "true")
    qplTracker.annotate("mwsdk_version", "0.9.0.30.0")

    qplTracker.point("device_selection_start")

    ensureCoroutineScope()

    // Restores the identifier after disconnectActiveDevice cleared it. If getLinkedDevice returns
    // null, connectActiveDevice does nothing and the state stays STOPPED.
    synchronized(lock) {
      if (activeDeviceIdentifier == null) {
        activeDeviceIdentifier = deviceIdentifier
      }
      activeDevice = deviceManager.getLinkedDevice(deviceIdentifier)
    }

    connectActiveDevice()

    // Logged whenever the state check passed, even when no connection was set off.
    logStreamSessionEvent(WearablesSDKStreamSessionEventType.STREAM_SESSION_START_COMPLETED)
    return DatResult.success(Unit)
  }

  /**
   * Requires a media coordinator (else DeviceDisconnected) and STREAMING (else NotStreaming). It
   * then waits up to PHOTO_CAPTURE_TIMEOUT_MS for the photo listener to resume the continuation.
   */
  override suspend fun capturePhoto(): DatResult<PhotoData, CaptureError> {
    val eventCoordinator =
        coordinator
            ?: run {
              return DatResult.failure(CaptureError.DeviceDisconnected)
            }

    if (_state.value != StreamState.STREAMING) {
      return DatResult.failure(CaptureError.NotStreaming)
    }

    return try {
      withTimeout(PHOTO_CAPTURE_TIMEOUT_MS) {
        suspendCancellableCoroutine<DatResult<PhotoData, CaptureError>> { continuation ->
          BLog.d(TAG, "Taking photo")

          if (!photoCaptureRequest.compareAndSet(
                  null,
                  PhotoCaptureRequest(
                      continuation = continuation,
                  ),
              )) {
            // The slot is already taken, so this call fails at once with CaptureInProgress and
            // leaves the capture in flight untouched.
            continuation.resume(DatResult.failure(CaptureError.CaptureInProgress), onCancellation = { })
            return@suspendCancellableCoroutine
          }

          // Cancellation, including the timeout, empties the slot so a later capture can claim it.
          continuation.invokeOnCancellation { photoCaptureRequest.set(null) }
          eventCoordinator.capturePhoto()
        }
      }
    } catch (e: TimeoutCancellationException) {
      BLog.w(TAG, "Photo capture timed out after ${PHOTO_CAPTURE_TIMEOUT_MS}ms")

      logStreamSessionEvent(
          WearablesSDKStreamSessionEventType.STREAM_SESSION_ERROR,
          error =
              DatErrorAnalytics
                  .fromDatError(CaptureError.CaptureFailed)
                  .withInternalError(
                      "photo_capture_timeout: Photo capture timed out after ${PHOTO_CAPTURE_TIMEOUT_MS}ms",
                  ),
          deviceId = activeDeviceIdentifier,
      )

      // The cancellation handler has normally emptied the slot by now; whether or not a request is
      // still found, the caller gets CaptureFailed from this branch.
      cancelPendingPhotoCaptureRequest(CaptureError.CaptureFailed)
      DatResult.failure(CaptureError.CaptureFailed)
    }
  }

  /**
   * getAndSet(null) makes this the sole completer of the request it finds; tryResume yields no
   * token if the continuation already finished, and then nothing is resumed.
   */
  private fun cancelPendingPhotoCaptureRequest(error: CaptureError) {
    photoCaptureRequest.getAndSet(null)?.let { pendingRequest ->
      BLog.d(TAG, "Cancelling pending photo capture request: ${error.description}")

      logStreamSessionEvent(
          WearablesSDKStreamSessionEventType.STREAM_SESSION_ERROR,
          error =
              DatErrorAnalytics
                  .fromDatError(error)
                  .withInternalError("photo_capture_cancelled: ${error.description}"),
          deviceId = activeDeviceIdentifier,
      )

      pendingRequest.continuation.tryResume(DatResult.failure(error))?.let {
          pendingRequest.continuation.completeResume(it)
      }
    }
  }

  /**
   * Returns at once when already STOPPED. Otherwise it sets STOPPED before asking the media
   * coordinator to stop streaming; it does not disconnect it.
   */
  private fun stopStream() {
    if (_state.value == StreamState.STOPPED) {
      BLog.d(TAG, "Stream already stopped")
      return
    }

    BLog.d(TAG, "Stopping stream")
    _state.update { StreamState.STOPPED }

    coordinator?.stopStreaming()
  }

  /**
   * Fails a pending photo with DeviceDisconnected first, then stops and tears down both
   * coordinators, and clears the device fields last so late control callbacks fail their deviceId
   * check.
   */
  internal fun disconnectActiveDevice() {
    dwaBootstrapGeneration += 1
    cancelPendingPhotoCaptureRequest(CaptureError.DeviceDisconnected)
    stopStream()

    coordinator?.disconnect()
    coordinator?.terminate()
    coordinator = null
    streamEventCoordinator?.stopAndClose(true)
    streamEventCoordinator = null
    dwaChannel = null
    activeDeviceIdentifier = null
    activeDevice = null

    isStartStreamPending.set(false)
  }

  override val capabilityType: KClass<out Stream>
    get() = Stream::class

  /**
   * Under the lock it logs stop and duration events, stops, detaches the control listener, takes
   * both coordinators out of their fields and cancels the scope. Both are closed only after the
   * lock is released. Duration truncates: a start at 125,400 ms and close at 190,900 ms gives 65
   * s.
   */
  override fun onClose() {
    val coordinator: EventCoordinator?
    val streamCoordinator: StreamEventCoordinator?
    synchronized(lock) {
      // Copied because the field is cleared below, but the STOP_COMPLETED event still reports the
      // device.
      val activeDeviceIdentifier = this.activeDeviceIdentifier
      logStreamSessionEvent(
          WearablesSDKStreamSessionEventType.STREAM_SESSION_STOP_STARTED,
          deviceId = activeDeviceIdentifier,
      )
      streamSessionStartElapsedMs?.let {
          val durationSeconds = ((android.os.SystemClock.elapsedRealtime() - it) / 1000L).toInt()
          logStreamSessionEvent(
              WearablesSDKStreamSessionEventType.STREAM_SESSION_DURATION,
              deviceId = activeDeviceIdentifier,
              durationSeconds = durationSeconds,
          )
          streamSessionStartElapsedMs = null
      }
      stopStream()
      streamEventCoordinator?.listener = null

      streamCoordinator = streamEventCoordinator
      coordinator = this.coordinator

      streamEventCoordinator = null
      this.coordinator = null
      this.activeDeviceIdentifier = null
      activeDevice = null
      _state.update { StreamState.STOPPED }

      // Cancels work the coordinators launched in the shared scope; the next start() creates a new
      // one through ensureCoroutineScope.
      coroutineScope?.cancel()
      coroutineScope = null
      logStreamSessionEvent(
          WearablesSDKStreamSessionEventType.STREAM_SESSION_STOP_COMPLETED,
          deviceId = activeDeviceIdentifier,
      )
      sessionId = null
      isStartStreamPending.set(false)
    }
         streamCoordinator?.stopAndClose(true)
         coordinator?.terminate()
    // Set last, after both coordinators are shut down, so observers see STOPPED and then CLOSED.
    _state.update { StreamState.CLOSED }
  }

  /**
   * PAUSED and STREAMING become PAUSED, the stopped and closed states are left alone, and any
   * other state, such as STARTING, falls back to STOPPED, since a lower-layer error there means
   * the start failed.
   */
  private fun pauseStreamFromLowerLayer() {
    BLog.d(TAG, "pauseStreamFromLowerLayer() state=${_state.value}")
    when (_state.value) {
      StreamState.PAUSED,
      StreamState.STREAMING -> {
        BLog.d(TAG, "pauseStreamFromLowerLayer() -> PAUSED from ${_state.value}")
        _state.update { StreamState.PAUSED }
      }
      StreamState.STOPPED,
      StreamState.STOPPING,
      StreamState.CLOSED -> {
        BLog.d(TAG, "pauseStreamFromLowerLayer() ignoring pause in ${_state.value}")
      }
      else -> {
        BLog.d(TAG, "pauseStreamFromLowerLayer() -> STOPPED from unexpected ${_state.value}")
        _state.update { StreamState.STOPPED }
      }
    }
  }

  companion object {
    private const val TAG = "DAT:STREAM:StreamImpl"

    // Maximum time to wait for photo capture.
    private const val PHOTO_CAPTURE_TIMEOUT_MS = 10_000L
    private const val DWA_BOOTSTRAP_RETRY_DELAY_MS = 500L
    private const val DWA_BOOTSTRAP_MAX_ATTEMPTS = 5
  }
}
