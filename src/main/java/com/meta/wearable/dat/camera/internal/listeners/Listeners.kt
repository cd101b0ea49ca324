/*
 * Declares one listener interface per concern: lifecycle, video, audio, photo, errors and health.
 * The default methods turn the coordinator's calls into the on* callbacks. Lifecycle acks become
 * state changes, video buffers are copied to arrays and stamped with an arrival time, and codec
 * config is split into SPS and PPS. Two private helpers copy a ByteBuffer and cut Annex-B bytes
 * into NAL units.
 */
package com.meta.wearable.dat.camera.internal.listeners

import android.os.SystemClock
import com.meta.wearable.dat.camera.internal.DwL2CAPStreamingService
import com.meta.wearable.dat.camera.internal.PeakPowerLimitEvent
import com.meta.wearable.dat.camera.internal.VideoFrameTimingInfo
import com.meta.wearable.dat.camera.internal.events.Error
import com.meta.wearable.dat.camera.internal.events.PhotoData
import java.nio.ByteBuffer

/**
 * Listeners of an event coordinator. The coordinator reports through the short calls
 * (connected, encodedVideoFrameReceived, connectionError, ...); their defaults hand them to the
 * on* methods the stream implements.
 */
internal interface EventListener

internal interface MetaWearablesDATLifecycleEventListener : EventListener {
  fun onStateChanged(state: DwL2CAPStreamingService.State, error: Error?)

  fun onDeviceChanged(deviceName: String)

  fun onMTUChanged(mtu: Int)

  fun connected() = onStateChanged(DwL2CAPStreamingService.State.CONNECTED, null)

  fun disconnected() = onStateChanged(DwL2CAPStreamingService.State.DISCONNECTED, null)

  /** Frames themselves move the stream to STREAMING, so the start ack needs nothing more. */
  fun startedStreaming() {}

  /** The glasses refused or ended the stream: the streaming service is off for this stream. */
  fun stoppedStreaming() =
      onStateChanged(
          DwL2CAPStreamingService.State.DISABLED,
          Error(
              Error.ErrorCategory.STREAM_START,
              Error.LifecycleError.STREAM_STOPPED_BY_DEVICE,
              "stream stopped by the glasses",
          ),
      )
}

internal interface MetaWearablesDATVideoEventListener : EventListener {
  fun onCodecConfigReceived(sps: ByteArray, pps: ByteArray)

  fun onDecodedVideoDataReceived(
      bufferPos: Int,
      rgba: ByteArray,
      presentationTimeStamp: Long,
      arrivalTimeStamp: Long,
  )

  fun onEncodedVideoDataReceived(
      bufferPos: Int,
      buffer: ByteArray,
      presentationTimeStamp: Long,
      arrivalTimeStamp: Long,
  )

  fun onVideoFrameArrivalTimingInfo(timingInfo: VideoFrameTimingInfo)

  fun encodedVideoFrameReceived(isCodecConfig: Boolean, buffer: ByteBuffer, timestampUs: Long) {
    val bytes = buffer.toBytes()
    if (isCodecConfig) {
      // H.264 codec config is Annex-B: SPS (NAL type 7) and PPS (type 8) after start codes.
      val units = splitNalUnits(bytes)
      // The low five bits of a NAL header byte give its type; for example, 0x67 and 0x1F is 7. A
      // unit that is not found is passed as an empty array.
      onCodecConfigReceived(
          units.firstOrNull { it.isNotEmpty() && it[0].toInt() and 0x1F == 7 } ?: ByteArray(0),
          units.firstOrNull { it.isNotEmpty() && it[0].toInt() and 0x1F == 8 } ?: ByteArray(0),
      )
      return
    }
    // The arrival time comes from the monotonic elapsed-realtime clock, divided down to
    // microseconds to match timestampUs. It is never the wall clock.
    val arrivalUs = SystemClock.elapsedRealtimeNanos() / 1000
    onVideoFrameArrivalTimingInfo(VideoFrameTimingInfo(timestampUs, arrivalUs))
    // The timing record is sent before the data. bufferPos is 0 because the array holds exactly
    // the buffer's remaining bytes.
    onEncodedVideoDataReceived(0, bytes, timestampUs, arrivalUs)
  }

  /**
   * Uses the same stamping as the encoded path. Width and height are not passed on to
   * onDecodedVideoDataReceived.
   */
  fun decodedVideoFrameReceived(buffer: ByteBuffer, width: Int, height: Int, timestampUs: Long) {
    val arrivalUs = SystemClock.elapsedRealtimeNanos() / 1000
    onVideoFrameArrivalTimingInfo(VideoFrameTimingInfo(timestampUs, arrivalUs))
    onDecodedVideoDataReceived(0, buffer.toBytes(), timestampUs, arrivalUs)
  }
}

internal interface MetaWearablesDATAudioEventListener : EventListener {
  fun encodedAudioFrameReceived(isCodecConfig: Boolean, buffer: ByteBuffer, timestampUs: Long)

  fun decodedAudioFrameReceived(channels: Int, data: ByteArray, timestampUs: Long)
}

internal interface MetaWearablesDATPhotoEventListener : EventListener {
  fun capturedPhotoReceived(photo: PhotoData)
}

internal interface MetaWearablesDATErrorEventListener : EventListener {
  fun onError(error: Error, description: String?)

  /**
   * The error's own message, which may be null, serves as the description.
   */
  fun connectionError(error: Error) = onError(error, error.message)
}

internal interface MetaWearablesDATHealthEventListener : EventListener {
  fun onPeakPowerLimitEvent(event: PeakPowerLimitEvent)

  fun onConnectionUnstable(percentDropped: Float)

  fun onBatteryLow()

  fun onThermal(isHot: Boolean)
}

/**
 * Reads through a duplicate, so the caller's buffer keeps its position and can be read again.
 */
private fun ByteBuffer.toBytes(): ByteArray = ByteArray(remaining()).also { duplicate().get(it) }

/** Splits Annex-B bytes at 00 00 01 / 00 00 00 01 start codes into NAL units. */
private fun splitNalUnits(bytes: ByteArray): List<ByteArray> {
  // Records the offset just past each 00 00 01. A four-byte code is caught by its last three
  // bytes.
  val starts = mutableListOf<Int>()
  var i = 0
  // After a match, the scan skips the three code bytes; for example, 00 00 00 01 67 matches at
  // index 1 and records 4.
  while (i + 2 < bytes.size) {
    if (bytes[i].toInt() == 0 && bytes[i + 1].toInt() == 0 && bytes[i + 2].toInt() == 1) {
      starts += i + 3
      i += 3
    } else i++
  }
  // Input with no start code is kept as one unit, so a bare NAL unit still reaches the type check.
  if (starts.isEmpty()) return listOf(bytes)
  // Each unit ends three bytes before the next start, or at the end of the input if it is the
  // last. For example, 00 00 00 01 67 AA 00 00 00 01 68 BB gives starts 4 and 10. The first unit
  // ends at 7, the zero trims it to 6, and it holds 67 AA; the second is 68 BB.
  return starts.mapIndexed { n, s ->
    var end = if (n + 1 < starts.size) starts[n + 1] - 3 else bytes.size
    // A four-byte start code leaves one more zero before the next unit.
    if (n + 1 < starts.size && end > s && bytes[end - 1].toInt() == 0) end--
    bytes.copyOfRange(s, end)
  }
}
