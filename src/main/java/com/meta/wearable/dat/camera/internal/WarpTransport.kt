/*
 * Frames and routes messages between this side and a remote peer over a LocalChannel. Outbound,
 * the registration handshake sends a bare 4-byte node ID. Every other send wraps a protobuf
 * message in a 4-byte link header and sends it as the regular type. Inbound, onReceived splits
 * buffers by type; regular buffers have their link header parsed, and chunks are joined by
 * sequence number until the chunks-remaining byte reaches zero, then handed to a handler chosen by
 * message type. Those handlers parse protobufs or media/RTP headers and pass results to the
 * callback properties. Shared state is the attached channel, the outbound sequence counter, the
 * RTP clock rates that status messages update and frame timestamps read, and the chunk reassembly
 * buffer.
 */
package com.meta.wearable.dat.camera.internal

import com.facebook.debug.log.BLog
import com.facebook.wearable.common.comms.rtc.hera.proto.AudioCapability
import com.facebook.wearable.common.comms.rtc.hera.proto.AudioStreamControlMessage
import com.facebook.wearable.common.comms.rtc.hera.proto.AudioStreamStatusMessage
import com.facebook.wearable.common.comms.rtc.hera.proto.CoordinationMessage
import com.facebook.wearable.common.comms.rtc.hera.proto.EndAudioRequest
import com.facebook.wearable.common.comms.rtc.hera.proto.EndVideoRequest
import com.facebook.wearable.common.comms.rtc.hera.proto.LinkMessageType
import com.facebook.wearable.common.comms.rtc.hera.proto.LinkMonitorMessage
import com.facebook.wearable.common.comms.rtc.hera.proto.LinkMonitorPong
import com.facebook.wearable.common.comms.rtc.hera.proto.StartAudioRequest
import com.facebook.wearable.common.comms.rtc.hera.proto.StartVideoRequest
import com.facebook.wearable.common.comms.rtc.hera.proto.VideoCapability
import com.facebook.wearable.common.comms.rtc.hera.proto.VideoStreamControlMessage
import com.facebook.wearable.common.comms.rtc.hera.proto.VideoStreamStatusMessage
import com.facebook.wearable.datax.LocalChannel
import com.facebook.wearable.datax.TypedBuffer
import com.google.protobuf.ByteString
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

/**
 * Handles Warp framing and message routing over a LocalChannel.
 *
 * 1. Registration: the local node ID as a raw 4-byte big-endian int, sent with
 *    MESSAGE_TYPE_REGISTRATION.
 * 2. Warp-framed messages: {flags, type, seq, chunks_remaining, protobuf_payload}, sent with
 *    MESSAGE_TYPE_REGULAR.
 *
 * Inbound messages use the Warp framing; registration responses are raw.
 */
internal class WarpTransport {

  /**
   * Receives the bytes after the RTP header as a slice sharing the inbound array, plus the RTP
   * timestamp converted to microseconds with the current video clock rate.
   */
  var onVideoFrame: ((ByteBuffer, Long) -> Unit)? = null
  var onAudioFrame: ((ByteBuffer, Long) -> Unit)? = null
  /**
   * Invoked only when a registration response is exactly 4 bytes; it is not given the remote ID.
   */
  var onRegistered: (() -> Unit)? = null
  /**
   * Receives every coordination message whose type is not one of the two photo chunk types, as the
   * type and the raw payload bytes.
   */
  var onCoordinationMessage: ((Int, ByteArray) -> Unit)? = null
  /**
   * The Boolean is true only for PHOTO_CHUNK_END_TYPE, marking the final piece of a photo.
   */
  var onPhotoChunk: ((ByteArray, Boolean) -> Unit)? = null

  /**
   * Volatile so a channel attached on one thread is seen by sending and receiving threads; while
   * it is null every send is skipped by the safe call.
   */
  @Volatile private var channel: LocalChannel? = null
  /**
   * Shared by all outbound framed messages, including pongs; only the low 8 bits go on the wire,
   * so 257 is sent as 1.
   */
  private val linkSeq = AtomicInteger(0)

  /**
   * Stays at 90000 Hz until a status message reports a positive rate; it is the divisor in
   * timestamp conversion.
   */
  @Volatile private var videoClockRateHz: Long = DEFAULT_RTP_CLOCK_RATE_HZ
  @Volatile private var audioClockRateHz: Long = DEFAULT_RTP_CLOCK_RATE_HZ

  // Chunked message reassembly state
  private val reassemblyLock = Any()
  /**
   * -1 means no chunked message is in progress; sequence bytes read as 0..255, so -1 never matches
   * a real chunk.
   */
  private var reassemblySeq: Int = -1
  private var reassemblyWarpType: Int = -1
  /**
   * Reused across messages and replaced by a larger buffer when a chunk does not fit; guarded by
   * reassemblyLock.
   */
  private var reassemblyBuffer: ByteBuffer = ByteBuffer.allocate(8192)

  /**
   * Must be called before sendRegistration or any other send, or those sends do nothing.
   */
  fun attach(channel: LocalChannel) {
    this.channel = channel
  }

  /** Send the registration handshake carrying the local node ID. */
  fun sendRegistration() {
    // Registration message body: just the node ID as 4-byte big-endian.
    val body = ByteBuffer.allocateDirect(4)
    // A new ByteBuffer is big-endian, so the most significant byte is written first; flip sets
    // position 0 and limit 4 so all four bytes are sent.
    body.putInt(LOCAL_NODE_ID)
    body.flip()

    // Registration is sent with its own message type and NO Warp header.
    val buf = TypedBuffer(MESSAGE_TYPE_REGISTRATION, body)
    channel?.send(buf)
    BLog.i(TAG, "Sent registration with nodeId=$LOCAL_NODE_ID")
  }

  /** Route inbound messages. */
  fun onReceived(buffer: TypedBuffer) {
    // Buffers of any other type are ignored without logging.
    when (buffer.type) {
      MESSAGE_TYPE_REGISTRATION -> handleRegistrationResponse(buffer)
      MESSAGE_TYPE_REGULAR -> handleWarpMessage(buffer)
    }
  }

  /** Registration response carries the remote node ID as a raw 4-byte int, not wrapped in Warp. */
  private fun handleRegistrationResponse(buffer: TypedBuffer) {
    // Payloads of any length other than 4 are dropped, leaving onRegistered uncalled.
    val payload = buffer.bytes ?: return
    if (payload.remaining() == 4) {
      val bytes = ByteArray(4)
      payload.get(bytes)
      val remoteNodeId = ByteBuffer.wrap(bytes).int
      BLog.i(TAG, "Registration complete, remoteNodeId=$remoteNodeId")
      onRegistered?.invoke()
    }
  }

  private fun handleWarpMessage(buffer: TypedBuffer) {
    val payload = buffer.bytes ?: return
    // Copying into a heap array gives the slices made below a backing array that this class owns
    // rather than the channel's buffer.
    val allBytes = ByteArray(payload.remaining())
    payload.get(allBytes)

    val bb = ByteBuffer.wrap(allBytes)
    bb.order(ByteOrder.BIG_ENDIAN)

    // Frames shorter than the link header are dropped silently.
    if (bb.remaining() < LINK_HEADER_SIZE) {
      return
    }
    // Masking turns the signed byte into 0..255, so a byte of -1 becomes 255.
    val linkMessageType = bb.get().toInt() and 0xFF
    val warpType = bb.get().toInt() and 0xFF
    val seq = bb.get().toInt() and 0xFF
    // Chunks still to come after this one; zero on the last chunk and on unchunked frames.
    val numMessages = bb.get().toInt() and 0xFF

    // Handle chunked messages; flag bit 0x02 marks a chunk
    val isChunked = (linkMessageType and 0x02) != 0
    // The slice starts right after the 4 header bytes, so handlers see only the payload.
    val warpPayload = bb.slice()

    if (isChunked) {
      synchronized(reassemblyLock) {
        // A chunk whose seq differs from the one in progress discards any partial data and starts
        // a new message; the type from that first chunk is used for dispatch.
        if (reassemblySeq != seq) {
          reassemblySeq = seq
          reassemblyWarpType = warpType
          reassemblyBuffer.clear()
        }
        // Growth doubles the needed size: with 8000 bytes held and a 500-byte chunk, 192 bytes
        // remain, so a 17000-byte buffer receives the old content and then the chunk.
        if (reassemblyBuffer.remaining() < warpPayload.remaining()) {
          val bigger = ByteBuffer.allocate((reassemblyBuffer.position() + warpPayload.remaining()) * 2)
          reassemblyBuffer.flip()
          bigger.put(reassemblyBuffer)
          bigger.put(warpPayload)
          reassemblyBuffer = bigger
        } else {
          reassemblyBuffer.put(warpPayload)
        }
        // When no chunks remain, the joined bytes are flipped for reading and dispatched.
        // Resetting seq to -1 forces the next chunk to clear the buffer even if it reuses this
        // seq.
        if (numMessages == 0) {
          // Last chunk - process the complete message
          reassemblyBuffer.flip()
          // Runs while holding the lock, and video or audio callbacks get slices of this shared
          // buffer, so they must copy the data to keep it past the call.
          dispatchMessage(reassemblyWarpType, reassemblyBuffer)
          reassemblySeq = -1
        }
      }
    } else {
      dispatchMessage(warpType, warpPayload)
    }
  }

  /**
   * Matches on LinkMessageType ordinals, so the enum order must equal the wire numbering; unknown
   * types are logged and dropped.
   */
  private fun dispatchMessage(warpType: Int, payload: ByteBuffer) {
    when (warpType) {
      LinkMessageType.Coordination.ordinal -> handleCoordination(payload)
      LinkMessageType.VideoToSink.ordinal -> handleVideoToSink(payload)
      LinkMessageType.AudioToSink.ordinal -> handleAudioToSink(payload)
      LinkMessageType.LinkMonitor.ordinal -> handleLinkMonitor(payload)
      else -> {
        BLog.w(TAG, "Unknown WARP type=$warpType, payloadSize=${payload.remaining()}")
      }
    }
  }

  /**
   * A payload that fails to parse is logged and dropped, and no callback runs.
   */
  private fun handleCoordination(payload: ByteBuffer) {
    val bytes = ByteArray(payload.remaining())
    payload.get(bytes)
    val msg =
        try {
          CoordinationMessage.parseFrom(bytes)
        } catch (e: Exception) {
          BLog.e(TAG, "Failed to parse CoordinationMessage", e)
          return
        }

    when (msg.type) {
      PHOTO_CHUNK_TYPE -> {
        onPhotoChunk?.invoke(msg.payload.toByteArray(), false)
      }
      PHOTO_CHUNK_END_TYPE -> {
        onPhotoChunk?.invoke(msg.payload.toByteArray(), true)
      }
      else -> {
        onCoordinationMessage?.invoke(msg.type, msg.payload.toByteArray())
      }
    }
  }

  private fun handleVideoToSink(payload: ByteBuffer) {
    // Media payloads start with a 4-byte header; shorter ones are dropped.
    if (payload.remaining() < MEDIA_HEADER_SIZE) return

    payload.order(ByteOrder.BIG_ENDIAN)
    // mediaHeader and seqno are read only to move past the header.
    val mediaHeader = payload.short.toInt() and 0xFFFF
    val mediaType = payload.get().toInt() and 0xFF
    val seqno = payload.get().toInt() and 0xFF

    when (mediaType) {
      MEDIA_TYPE_RTP -> {
        // Reads the fixed 12-byte RTP header; everything after it is passed on as frame data.
        if (payload.remaining() < RTP_HEADER_SIZE) return
        val rtpVersion = payload.get().toInt() and 0xFF
        val rtpPayloadType = payload.get().toInt() and 0xFF
        val rtpSeq = payload.short.toInt() and 0xFFFF
        val rtpTimestamp = payload.int.toLong() and 0xFFFFFFFFL
        val rtpSsrc = payload.int.toLong() and 0xFFFFFFFFL

        // Multiplying before dividing keeps precision: timestamp 180000 at 90000 Hz gives 2000000
        // µs. Even the largest 32-bit timestamp times 1000000 fits in a Long.
        val timestampUs = rtpTimestamp * MICROSECONDS_PER_SECOND / videoClockRateHz
        val h264Data = payload.slice()
        onVideoFrame?.invoke(h264Data, timestampUs)
      }
      // The rest of the payload is a protobuf that may update videoClockRateHz for later frames.
      MEDIA_TYPE_VIDEO_STATUS -> {
        val statusBytes = payload.slice()
        handleVideoStreamStatus(statusBytes)
      }
      else -> {}
    }
  }

  /**
   * Mirrors handleVideoToSink but divides by audioClockRateHz and accepts MEDIA_TYPE_AUDIO_STATUS
   * instead.
   */
  private fun handleAudioToSink(payload: ByteBuffer) {
    if (payload.remaining() < MEDIA_HEADER_SIZE) return

    payload.order(ByteOrder.BIG_ENDIAN)
    val mediaHeader = payload.short.toInt() and 0xFFFF
    val mediaType = payload.get().toInt() and 0xFF
    val seqno = payload.get().toInt() and 0xFF

    when (mediaType) {
      MEDIA_TYPE_RTP -> {
        if (payload.remaining() < RTP_HEADER_SIZE) return
        val rtpVersion = payload.get().toInt() and 0xFF
        val rtpPayloadType = payload.get().toInt() and 0xFF
        val rtpSeq = payload.short.toInt() and 0xFFFF
        val rtpTimestamp = payload.int.toLong() and 0xFFFFFFFFL
        val rtpSsrc = payload.int.toLong() and 0xFFFFFFFFL

        // At 48000 Hz, a timestamp of 960 becomes 960 * 1000000 / 48000 = 20000 µs.
        val timestampUs = rtpTimestamp * MICROSECONDS_PER_SECOND / audioClockRateHz
        val audioData = payload.slice()
        onAudioFrame?.invoke(audioData, timestampUs)
      }
      MEDIA_TYPE_AUDIO_STATUS -> {
        val statusBytes = payload.slice()
        handleAudioStreamStatus(statusBytes)
      }
      else -> {}
    }
  }

  /**
   * Only a positive rate is stored, so the timestamp division never divides by zero; parse errors
   * keep the current rate.
   */
  private fun handleVideoStreamStatus(payload: ByteBuffer) {
    val bytes = ByteArray(payload.remaining())
    payload.get(bytes)
    try {
      val msg = VideoStreamStatusMessage.parseFrom(bytes)
      if (msg.hasInfo()) {
        val info = msg.info
        if (info.hasRtpInfo() && info.rtpInfo.clockrateHz > 0) {
          videoClockRateHz = info.rtpInfo.clockrateHz.toLong()
          BLog.i(TAG, "Updated video RTP clock rate: $videoClockRateHz Hz")
        }
      }
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to parse VideoStreamStatusMessage", e)
    }
  }

  private fun handleAudioStreamStatus(payload: ByteBuffer) {
    val bytes = ByteArray(payload.remaining())
    payload.get(bytes)
    try {
      val msg = AudioStreamStatusMessage.parseFrom(bytes)
      if (msg.hasInfo()) {
        val info = msg.info
        if (info.hasRtpInfo() && info.rtpInfo.clockrateHz > 0) {
          audioClockRateHz = info.rtpInfo.clockrateHz.toLong()
          BLog.i(TAG, "Updated audio RTP clock rate: $audioClockRateHz Hz")
        }
      }
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to parse AudioStreamStatusMessage", e)
    }
  }

  /**
   * Answers a ping with a pong carrying the same nonce; bytes that fail to parse and messages
   * without a ping are ignored without logging.
   */
  private fun handleLinkMonitor(payload: ByteBuffer) {
    val bytes = ByteArray(payload.remaining())
    payload.get(bytes)
    val msg =
        try {
          LinkMonitorMessage.parseFrom(bytes)
        } catch (e: Exception) {
          return
        }

    if (msg.hasPing()) {
      val ping = msg.ping
      val pong =
          LinkMonitorPong.newBuilder()
              .setRequestNonce(ping.requestNonce)

      // Clocks are filled only when the ping had a source clock: it is echoed back, and the
      // destination clock is the local wall-clock time in milliseconds.
      if (ping.hasSourceClock()) {
        pong.setSourceClock(ping.sourceClock)
        pong.setDestClock(System.currentTimeMillis())
      }

      val pongMsg = LinkMonitorMessage.newBuilder().setPong(pong).build()
      val pongBytes = pongMsg.toByteArray()

      // Framed like every other outbound message: unchunked flag byte, message type, sequence
      // byte, zero chunks remaining, then the protobuf.
      val warpBuf = ByteBuffer.allocateDirect(LINK_HEADER_SIZE + pongBytes.size)
      warpBuf.order(ByteOrder.BIG_ENDIAN)
      warpBuf.put(LINK_VMCI_UNCHUNKED.toByte())
      warpBuf.put(LinkMessageType.LinkMonitor.ordinal.toByte())
      warpBuf.put(linkSeq.getAndIncrement().toByte())
      warpBuf.put(0x00.toByte())
      warpBuf.put(pongBytes)
      warpBuf.flip()

      channel?.send(TypedBuffer(MESSAGE_TYPE_REGULAR, warpBuf))
    }
  }

  /** Send a StartVideoRequest to the CPE. */
  fun sendVideoStartRequest(width: Int, height: Int, fps: Int, bitrateBps: Int, iFrameInterval: Int, codec: String) {
    val capability =
        VideoCapability.newBuilder().setMime(codec).build()

    val request =
        StartVideoRequest.newBuilder()
            .setPreferredWidth(width)
            .setPreferredHeight(height)
            .setPreferredFps(fps)
            .setPreferredInitBitrate(bitrateBps)
            .setPreferredIFrameInterval(iFrameInterval)
            .setMaxWidth(width)
            .setMaxHeight(height)
            .addCapabilities(capability)
            .build()

    val streamControl =
        VideoStreamControlMessage.newBuilder()
            .setStreamId(VIDEO_SENDER_STREAM_ID)
            .setStartRequest(request)
            .build()

    val streamBytes = streamControl.toByteArray()
    // Sized exactly for the 4 header bytes and the encoded message, so flip leaves nothing extra
    // to send.
    val warpBuf = ByteBuffer.allocateDirect(LINK_HEADER_SIZE + streamBytes.size)
    warpBuf.order(ByteOrder.BIG_ENDIAN)
    warpBuf.put(LINK_VMCI_UNCHUNKED.toByte())
    warpBuf.put(LinkMessageType.VideoToSource.ordinal.toByte())
    warpBuf.put(linkSeq.getAndIncrement().toByte())
    warpBuf.put(0x00.toByte())
    warpBuf.put(streamBytes)
    warpBuf.flip()

    channel?.send(TypedBuffer(MESSAGE_TYPE_REGULAR, warpBuf))
    BLog.i(TAG, "Sent VideoStartRequest: ${width}x$height@${fps}fps, codec=$codec")
  }

  /** Send a VideoEndRequest to the CPE. */
  fun sendVideoEndRequest() {
    // Carries the same stream ID as the start request and an empty end request.
    val streamControl =
        VideoStreamControlMessage.newBuilder()
            .setStreamId(VIDEO_SENDER_STREAM_ID)
            .setEndRequest(EndVideoRequest.getDefaultInstance())
            .build()

    val streamBytes = streamControl.toByteArray()
    val warpBuf = ByteBuffer.allocateDirect(LINK_HEADER_SIZE + streamBytes.size)
    warpBuf.order(ByteOrder.BIG_ENDIAN)
    warpBuf.put(LINK_VMCI_UNCHUNKED.toByte())
    warpBuf.put(LinkMessageType.VideoToSource.ordinal.toByte())
    warpBuf.put(linkSeq.getAndIncrement().toByte())
    warpBuf.put(0x00.toByte())
    warpBuf.put(streamBytes)
    warpBuf.flip()

    channel?.send(TypedBuffer(MESSAGE_TYPE_REGULAR, warpBuf))
    BLog.i(TAG, "Sent VideoEndRequest")
  }

  /**
   * Send a coordination message to the glasses. Uses unchunked Warp framing (flags=0x19) and
   * LinkMessageType.Coordination.
   */
  fun sendCoordinationMessage(messageType: Int, payload: ByteArray) {
    val msg =
        CoordinationMessage.newBuilder()
            .setType(messageType)
            .setPayload(ByteString.copyFrom(payload))
            .build()

    val msgBytes = msg.toByteArray()
    val warpBuf = ByteBuffer.allocateDirect(LINK_HEADER_SIZE + msgBytes.size)
    warpBuf.order(ByteOrder.BIG_ENDIAN)
    warpBuf.put(LINK_VMCI_UNCHUNKED.toByte())
    warpBuf.put(LinkMessageType.Coordination.ordinal.toByte())
    warpBuf.put(linkSeq.getAndIncrement().toByte())
    warpBuf.put(0x00.toByte())
    warpBuf.put(msgBytes)
    warpBuf.flip()

    channel?.send(TypedBuffer(MESSAGE_TYPE_REGULAR, warpBuf))
  }

  /** Send a StartAudioRequest to the CPE on stream 113. */
  fun sendAudioStartRequest(
      mime: String,
      sampleRateHz: Int,
      channels: Int,
      bitrateBps: Int?,
      nonce: Int,
  ) {
    // The fixed bitrate field is set only when bitrateBps is non-null; otherwise it is left unset.
    val capabilityBuilder =
        AudioCapability.newBuilder()
            .setMime(mime)
            .setMaxSampleRate(sampleRateHz)
            .setMaxChannels(channels)
    if (bitrateBps != null) {
      capabilityBuilder.setFixedBitrateBps(bitrateBps)
    }

    val request =
        StartAudioRequest.newBuilder()
            .setProtocolVersion(1)
            .setRequestNonce(nonce)
            .addCapabilities(capabilityBuilder.build())
            .build()

    val streamControl =
        AudioStreamControlMessage.newBuilder()
            .setStreamId(AUDIO_SENDER_STREAM_ID)
            .setStartRequest(request)
            .build()

    val streamBytes = streamControl.toByteArray()
    val warpBuf = ByteBuffer.allocateDirect(LINK_HEADER_SIZE + streamBytes.size)
    warpBuf.order(ByteOrder.BIG_ENDIAN)
    warpBuf.put(LINK_VMCI_UNCHUNKED.toByte())
    warpBuf.put(LinkMessageType.AudioToSource.ordinal.toByte())
    warpBuf.put(linkSeq.getAndIncrement().toByte())
    warpBuf.put(0x00.toByte())
    warpBuf.put(streamBytes)
    warpBuf.flip()

    channel?.send(TypedBuffer(MESSAGE_TYPE_REGULAR, warpBuf))
    BLog.i(TAG, "Sent AudioStartRequest: $mime @ ${sampleRateHz}Hz/${channels}ch")
  }

  /** Send an EndAudioRequest to the CPE. */
  fun sendAudioEndRequest() {
    // Uses AUDIO_SENDER_STREAM_ID, the same stream ID as sendAudioStartRequest.
    val streamControl =
        AudioStreamControlMessage.newBuilder()
            .setStreamId(AUDIO_SENDER_STREAM_ID)
            .setEndRequest(EndAudioRequest.getDefaultInstance())
            .build()

    val streamBytes = streamControl.toByteArray()
    val warpBuf = ByteBuffer.allocateDirect(LINK_HEADER_SIZE + streamBytes.size)
    warpBuf.order(ByteOrder.BIG_ENDIAN)
    warpBuf.put(LINK_VMCI_UNCHUNKED.toByte())
    warpBuf.put(LinkMessageType.AudioToSource.ordinal.toByte())
    warpBuf.put(linkSeq.getAndIncrement().toByte())
    warpBuf.put(0x00.toByte())
    warpBuf.put(streamBytes)
    warpBuf.flip()

    channel?.send(TypedBuffer(MESSAGE_TYPE_REGULAR, warpBuf))
    BLog.i(TAG, "Sent AudioEndRequest")
  }

  companion object {
    const val TAG = "DAT:STREAM:WarpTransport"
    const val MESSAGE_TYPE_REGISTRATION = 52986
    const val MESSAGE_TYPE_REGULAR = 0
    const val LOCAL_NODE_ID = 42
    /**
     * Must equal the four single-byte puts in every sender and the four gets in handleWarpMessage.
     */
    const val LINK_HEADER_SIZE = 4 // flags + subtypeId + seqNum + numChunks
    const val MEDIA_HEADER_SIZE = 4 // mediaHeader + mediaType + seqno
    const val RTP_HEADER_SIZE = 12 // RTPv2 header
    const val MEDIA_TYPE_RTP = 0
    const val MEDIA_TYPE_AUDIO_STATUS = 1
    const val MEDIA_TYPE_VIDEO_STATUS = 2
    const val LINK_VMCI_UNCHUNKED = 0x19
    const val AUDIO_SENDER_STREAM_ID = 113
    const val VIDEO_SENDER_STREAM_ID = 117
    /**
     * Used as the starting clock rate for both video and audio.
     */
    const val DEFAULT_RTP_CLOCK_RATE_HZ = 90000L
    const val MICROSECONDS_PER_SECOND = 1000000L
    const val PHOTO_CHUNK_TYPE = 34
    const val PHOTO_CHUNK_END_TYPE = 35
  }
}
