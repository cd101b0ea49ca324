// Stands in for the glasses' media streaming service (service 51350): registration, session
// settings, stream configuration and control, RTP video frames, link monitor pings and photo
// capture answered with a JPEG it draws itself, sent in chunks.
package standin.glasses

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.facebook.wearable.common.comms.rtc.hera.proto.CoordinationMessage
import com.facebook.wearable.common.comms.rtc.hera.proto.LinkMessageType
import com.facebook.wearable.common.comms.rtc.hera.proto.LinkMonitorMessage
import com.facebook.wearable.common.comms.rtc.hera.proto.LinkMonitorPing
import com.facebook.wearable.common.comms.rtc.hera.proto.RtpInfo
import com.facebook.wearable.common.comms.rtc.hera.proto.StreamInfo
import com.facebook.wearable.common.comms.rtc.hera.proto.VideoStreamControlMessage
import com.facebook.wearable.common.comms.rtc.hera.proto.VideoStreamStatusMessage
import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.TypedBuffer
import com.google.protobuf.ByteString
import com.meta.media.stream.proto.ControlStreamAction
import com.meta.media.stream.proto.ControlStreamRequest
import com.meta.media.stream.proto.ControlStreamResponse
import com.meta.media.stream.proto.ErrorCode
import com.meta.media.stream.proto.MediaError
import com.meta.media.stream.proto.MessageType
import com.meta.media.stream.proto.SessionSettings
import com.meta.media.stream.proto.SupportedVersions
import com.meta.media.stream.proto.UserEventAction
import com.meta.media.stream.proto.UserEventNotification
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class GlassesMediaService {
  /** Settings the tests turn: refuse the stream start, ignore photo requests, pad the photo. */
  @Volatile var refuseStart = false
  @Volatile var ignorePhotoRequests = false
  @Volatile var photoPaddingBytes = 0
  @Volatile var photosTaken = 0
    private set
  /** The last photo sent, as JPEG (with its padding). */
  @Volatile var lastPhoto: ByteArray? = null
    private set
  /** Media channels the phone has opened and not closed. */
  val openChannels = AtomicInteger()

  private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "glasses-media").apply { isDaemon = true } }
  @Volatile private var channel: LocalChannel? = null
  private var videoTask: ScheduledFuture<*>? = null
  private var linkSeq = 0
  private var rtpSeq = 0
  private var frameCount = 0

  /** Serves one media channel the phone opened. */
  fun attach(channel: LocalChannel) {
    this.channel = channel
    openChannels.incrementAndGet()
    channel.setOnReceived { buffer -> timer.execute { onReceived(buffer) } }
    channel.setOnClosed {
      openChannels.decrementAndGet()
      timer.execute { stopVideo() }
    }
  }

  private fun onReceived(buffer: TypedBuffer) {
    val bytes = buffer.bytes?.let { b -> ByteArray(b.remaining()).also { b.duplicate().get(it) } } ?: return
    if (buffer.type == REGISTRATION) {
      // The reply carries this node's id, like the phone's request carries its own.
      send(TypedBuffer(REGISTRATION, ByteBuffer.allocate(4).putInt(GLASSES_NODE_ID).array()))
      return
    }
    if (bytes.size < 4) return
    val subtype = bytes[1].toInt() and 0xFF
    val body = bytes.copyOfRange(4, bytes.size)
    when (subtype) {
      LinkMessageType.Coordination.ordinal -> onCoordination(CoordinationMessage.parseFrom(body))
      LinkMessageType.VideoToSource.ordinal -> {
        val control = VideoStreamControlMessage.parseFrom(body)
        if (control.hasStartRequest()) startVideo(control.startRequest.preferredFps)
        if (control.hasEndRequest()) stopVideo()
      }
    }
  }

  private fun onCoordination(msg: CoordinationMessage) {
    val payload = msg.payload.toByteArray()
    when (msg.type) {
      MessageType.MESSAGE_TYPE_SESSION_SETTINGS.ordinal -> {
        val asked = SessionSettings.parseFrom(payload)
        val versions = SupportedVersions.newBuilder().setMinVersion(asked.supportedVersions.minVersion).setMaxVersion(asked.supportedVersions.maxVersion)
        coordination(MessageType.MESSAGE_TYPE_SESSION_SETTINGS, SessionSettings.newBuilder().setSupportedVersions(versions).build().toByteArray())
      }
      MessageType.MESSAGE_TYPE_CONFIGURE_VIDEO_STREAM_REQUEST.ordinal ->
          coordination(MessageType.MESSAGE_TYPE_CONFIGURE_VIDEO_STREAM_RESPONSE, ByteArray(0))
      MessageType.MESSAGE_TYPE_CONFIGURE_AUDIO_STREAM_REQUEST.ordinal ->
          coordination(MessageType.MESSAGE_TYPE_CONFIGURE_AUDIO_STREAM_RESPONSE, ByteArray(0))
      MessageType.MESSAGE_TYPE_CONTROL_STREAM_REQUEST.ordinal -> {
        val action = ControlStreamRequest.parseFrom(payload).action
        val response = ControlStreamResponse.newBuilder()
        if (action == ControlStreamAction.CONTROL_STREAM_ACTION_START && refuseStart) {
          response.setError(MediaError.newBuilder().setCode(ErrorCode.ERROR_CODE_INTERNAL))
        }
        if (action == ControlStreamAction.CONTROL_STREAM_ACTION_STOP) stopVideo()
        coordination(MessageType.MESSAGE_TYPE_CONTROL_STREAM_RESPONSE, response.build().toByteArray())
      }
      MessageType.MESSAGE_TYPE_USER_EVENT_NOTIFICATION.ordinal ->
          if (UserEventNotification.parseFrom(payload).userEventAction ==
              UserEventAction.USER_EVENT_ACTION_REQUEST_PHOTO_CAPTURE && !ignorePhotoRequests) {
            sendPhoto()
          }
    }
  }

  private fun startVideo(fps: Int) {
    stopVideo()
    // The decoder needs the parameter sets first, then the clock of the RTP timestamps.
    coordination(MessageType.MESSAGE_TYPE_CODEC_CONFIGURATION_UPDATE_REQUEST, SPS + PPS)
    val status = VideoStreamStatusMessage.newBuilder().setInfo(StreamInfo.newBuilder().setRtpInfo(RtpInfo.newBuilder().setClockrateHz(CLOCK_RATE_HZ))).build()
    media(MEDIA_TYPE_VIDEO_STATUS, status.toByteArray())
    link(LinkMessageType.LinkMonitor, LinkMonitorMessage.newBuilder().setPing(LinkMonitorPing.newBuilder().setRequestNonce(1).setSourceClock(System.currentTimeMillis())).build().toByteArray())
    val periodMs = 1000L / fps.coerceIn(1, 60)
    videoTask = timer.scheduleAtFixedRate({ sendFrame(periodMs) }, 0, periodMs, TimeUnit.MILLISECONDS)
  }

  private fun stopVideo() {
    videoTask?.cancel(false)
    videoTask = null
  }

  /** One access unit: an IDR slice every 30 frames, others plain slices, numbered in their body. */
  private fun sendFrame(periodMs: Long) {
    val nalType = if (frameCount % 30 == 0) 5 else 1
    // After its NAL header, each slice carries only the 4-byte frame counter and no compressed
    // picture data, unlike the camera video that real glasses stream.
    val slice = byteArrayOf(0, 0, 0, 1, (0x60 or nalType).toByte()) + ByteBuffer.allocate(4).putInt(frameCount).array()
    val rtp = ByteBuffer.allocate(12 + slice.size)
        .put(0x80.toByte()).put(96.toByte()).putShort((rtpSeq++).toShort())
        .putInt((frameCount * periodMs * CLOCK_RATE_HZ / 1000).toInt()).putInt(SSRC).put(slice)
    frameCount++
    media(MEDIA_TYPE_RTP, rtp.array())
  }

  /** Draws a picture, compresses it to JPEG and sends it in chunks, the last with its own type. */
  private fun sendPhoto() {
    photosTaken++
    val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(30, 90, 160))
    canvas.drawCircle(160f, 120f, 60f + photosTaken, Paint().apply { color = Color.YELLOW })
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    // Padding after the JPEG end marker is ignored by decoders; it makes a photo as big as asked.
    val jpeg = out.toByteArray() + ByteArray(photoPaddingBytes)
    lastPhoto = jpeg
    var offset = 0
    while (offset < jpeg.size) {
      val end = minOf(offset + PHOTO_CHUNK, jpeg.size)
      val type = if (end == jpeg.size) PHOTO_CHUNK_END_TYPE else PHOTO_CHUNK_TYPE
      coordination(type, jpeg.copyOfRange(offset, end))
      offset = end
    }
  }

  private fun coordination(type: MessageType, payload: ByteArray) = coordination(type.ordinal, payload)

  private fun coordination(type: Int, payload: ByteArray) =
      link(LinkMessageType.Coordination, CoordinationMessage.newBuilder().setType(type).setPayload(ByteString.copyFrom(payload)).build().toByteArray())

  private fun media(mediaType: Int, body: ByteArray) =
      link(LinkMessageType.VideoToSink, ByteBuffer.allocate(4 + body.size).putShort(0).put(mediaType.toByte()).put(frameCount.toByte()).put(body).array())

  private fun link(subtype: LinkMessageType, body: ByteArray) {
    val frame = ByteBuffer.allocate(4 + body.size)
        .put(UNCHUNKED.toByte()).put(subtype.ordinal.toByte()).put((linkSeq++).toByte()).put(0).put(body)
    send(TypedBuffer(REGULAR, frame.array()))
  }

  private fun send(buffer: TypedBuffer) {
    try {
      channel?.send(buffer)
    } catch (e: Exception) {
      stopVideo()
    }
  }

  private companion object {
    const val REGISTRATION = 52986
    const val REGULAR = 0
    const val UNCHUNKED = 0x19
    const val GLASSES_NODE_ID = 7
    const val MEDIA_TYPE_RTP = 0
    const val MEDIA_TYPE_VIDEO_STATUS = 2
    const val CLOCK_RATE_HZ = 90_000
    const val SSRC = 0x5EED
    const val PHOTO_CHUNK = 16 * 1024
    const val PHOTO_CHUNK_TYPE = 34
    const val PHOTO_CHUNK_END_TYPE = 35
    // Baseline 640x480 parameter sets, Annex-B framed.
    val SPS = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0xC0.toByte(), 0x1E, 0xDA.toByte(), 0x02, 0x80.toByte(), 0xF6.toByte(), 0x40)
    val PPS = byteArrayOf(0, 0, 0, 1, 0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
  }
}

/** Serves the media service (51350) on these glasses; the returned service takes the tests' settings. */
fun GlassesStandIn.serveMedia(): GlassesMediaService =
    GlassesMediaService().also { media -> handle(51350) { media.attach(it) } }
