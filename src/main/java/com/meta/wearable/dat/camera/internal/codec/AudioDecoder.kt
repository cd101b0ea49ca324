/*
 * Wraps one MediaCodec AAC decoder behind a lock. createDecoder makes the codec, and start
 * configures it with a codec-specific config built from the AudioFormat. enqueue feeds one buffer,
 * then drains every ready output to the listener as a PCM copy. stop releases the codec, so
 * createDecoder must run again before the next start, and start and enqueue do nothing while there
 * is no codec.
 */
package com.meta.wearable.dat.camera.internal.codec

import android.media.MediaCodec
import android.media.MediaFormat
import com.facebook.debug.log.BLog
import com.meta.wearable.dat.camera.internal.codec.types.AudioFormat
import java.nio.ByteBuffer

/** Decodes the glasses' AAC audio with MediaCodec into PCM handed to the listener. */
internal class AudioDecoder(private val format: AudioFormat) {
  private var codec: MediaCodec? = null
  private var started = false
  private var onDecoded: ((Int, ByteArray, Long) -> Unit)? = null
  private val lock = Any()

  fun createDecoder() {
    synchronized(lock) { codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC) }
  }

  fun setOnDecodedAudioAvailable(callback: (Int, ByteArray, Long) -> Unit) {
    // This is not guarded by the lock, so set it before any data is fed.
    onDecoded = callback
  }

  fun start() {
    synchronized(lock) {
      val c = codec ?: return
      // A second start without a stop in between is ignored.
      if (started) return
      val mediaFormat =
          MediaFormat.createAudioFormat(
              MediaFormat.MIMETYPE_AUDIO_AAC, format.sampleRate, format.channelCount)
      // AudioSpecificConfig: 5 bits object type, 4 bits sample rate index, 4 bits channels.
      val rateIndex = SAMPLE_RATES.indexOf(format.sampleRate).coerceAtLeast(0)
      // Worked example: LC (ordinal 2), 48000 Hz (index 3) and one channel give (2 shl 11) or (3
      // shl 7) or (1 shl 3) = 4488, that is 0x1188, sent as the bytes 0x11 and 0x88.
      val asc = (format.codecProfile.ordinal shl 11) or (rateIndex shl 7) or (format.channelCount shl 3)
      mediaFormat.setByteBuffer(
          "csd-0", ByteBuffer.wrap(byteArrayOf((asc shr 8).toByte(), asc.toByte())))
      c.configure(mediaFormat, null, null, 0)
      c.start()
      started = true
    }
  }

  fun enqueue(isCodecConfig: Boolean, data: ByteBuffer, timestampUs: Long) {
    synchronized(lock) {
      val c = codec ?: return
      if (!started) return
      try {
        // Waits up to 10 ms for an input slot. When none frees up the buffer is skipped, but ready
        // output is still drained.
        val index = c.dequeueInputBuffer(TIMEOUT_US)
        if (index >= 0) {
          val input = c.getInputBuffer(index) ?: return
          val size = data.remaining()
          input.clear()
          // Copying from a duplicate leaves the caller's buffer position where it was.
          input.put(data.duplicate())
          val flags = if (isCodecConfig) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
          c.queueInputBuffer(index, 0, size, timestampUs, flags)
        }
        val info = MediaCodec.BufferInfo()
        var out = c.dequeueOutputBuffer(info, 0)
        // A format change is passed over without leaving the loop. Any other negative index, such
        // as try-again-later, ends the drain.
        while (out >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          if (out >= 0) {
            c.getOutputBuffer(out)?.let { buf ->
              buf.position(info.offset).limit(info.offset + info.size)
              val pcm = ByteArray(info.size).also { buf.get(it) }
              onDecoded?.invoke(format.channelCount, pcm, info.presentationTimeUs)
            }
            c.releaseOutputBuffer(out, false)
          }
          out = c.dequeueOutputBuffer(info, 0)
        }
      } catch (e: IllegalStateException) {
        BLog.e(TAG, "Audio decoder failed", e)
      }
    }
  }

  /** Stops and frees the codec; a later start() needs createDecoder() first. */
  fun stop() {
    synchronized(lock) {
      if (started) {
        try {
          codec?.stop()
        } catch (e: IllegalStateException) {
          BLog.w(TAG, "Audio decoder stop: ${e.message}")
        }
      }
      started = false
      codec?.release()
      codec = null
    }
  }

  private companion object {
    const val TAG = "DAT:STREAM:AudioDecoder"
    const val TIMEOUT_US = 10_000L
    val SAMPLE_RATES =
        listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
  }
}
