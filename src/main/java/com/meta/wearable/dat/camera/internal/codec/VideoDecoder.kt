/*
 * Wraps one MediaCodec video decoder behind a lock. The caller sets the output mode, surface and
 * listener, then calls configure to start the codec. enqueue queues one buffer and drains all
 * ready output, either rendering it to the surface or copying it to the listener with the last
 * size the codec reported. release clears active and frees the codec.
 */
package com.meta.wearable.dat.camera.internal.codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import com.facebook.debug.log.BLog
import com.meta.wearable.dat.camera.internal.codec.types.VideoFormat
import java.nio.ByteBuffer

/**
 * Decodes the glasses' H.264/HEVC video with MediaCodec, either onto a preview surface or into
 * byte buffers handed to the listener (in the decoder's color format).
 */
internal class VideoDecoder(private val format: VideoFormat) {
  /**
   * enqueue drops everything while this is false. release clears it before waiting for the lock,
   * so calls that arrive during a release return early.
   */
  @Volatile var active = false
  private var codec: MediaCodec? = null
  private var renderToSurface = false
  private var surface: Surface? = null
  private var onDecoded: ((ByteBuffer, Int?, Int?, Long) -> Unit)? = null
  private var outWidth: Int? = null
  private var outHeight: Int? = null
  private val lock = Any()

  fun createDecoder() {
    synchronized(lock) { codec = MediaCodec.createDecoderByType(format.codec.type) }
  }

  fun ensureCodecsCreated() {
    // Creates a codec only when none exists, whereas createDecoder replaces any existing one.
    if (codec == null) createDecoder()
  }

  fun setRenderToSurface(render: Boolean) {
    renderToSurface = render
  }

  fun setPreviewSurface(surface: Surface?) {
    this.surface = surface
  }

  fun setOnDecodedVideoAvailable(callback: (ByteBuffer, Int?, Int?, Long) -> Unit) {
    onDecoded = callback
  }

  fun configure() {
    synchronized(lock) {
      val mediaFormat = MediaFormat.createVideoFormat(format.codec.type, format.width, format.height)
      // The surface is handed over only when rendering to it, so setRenderToSurface and
      // setPreviewSurface must come before configure.
      codec?.configure(mediaFormat, if (renderToSurface) surface else null, null, 0)
      codec?.start()
    }
  }

  /** Queues one access unit (or the codec config, sent with timestamp 0) and drains output. */
  fun enqueue(data: ByteBuffer, timestampUs: Long) {
    if (!active) return
    synchronized(lock) {
      val c = codec ?: return
      try {
        val index = c.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) {
          BLog.w(TAG, "No input buffer, dropping ${data.remaining()} bytes")
        } else {
          val input = c.getInputBuffer(index) ?: return
          val bytes = data.duplicate()
          val size = bytes.remaining()
          input.clear()
          input.put(bytes)
          // A zero timestamp marks the buffer as codec config, so a real frame must not carry time
          // 0.
          val flags = if (timestampUs == 0L) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
          c.queueInputBuffer(index, 0, size, timestampUs, flags)
        }
        drain(c)
      } catch (e: IllegalStateException) {
        BLog.e(TAG, "Decoder failed", e)
      }
    }
  }

  private fun drain(c: MediaCodec) {
    val info = MediaCodec.BufferInfo()
    while (true) {
      val index = c.dequeueOutputBuffer(info, 0)
      when {
        index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          // Stored so that later frames report the decoder's real output size. Before the first
          // format change both values are null.
          outWidth = c.outputFormat.getInteger(MediaFormat.KEY_WIDTH)
          outHeight = c.outputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        }
        index >= 0 -> {
          if (!renderToSurface && info.size > 0) {
            c.getOutputBuffer(index)?.let { out ->
              out.position(info.offset).limit(info.offset + info.size)
              // This is a fresh heap copy, so the listener may keep it after the codec buffer is
              // released.
              val copy = ByteBuffer.allocate(info.size).put(out)
              copy.flip()
              onDecoded?.invoke(copy, outWidth, outHeight, info.presentationTimeUs)
            }
          }
          // When the flag is true the frame is rendered to the surface; otherwise it is just
          // dropped.
          c.releaseOutputBuffer(index, renderToSurface)
        }
        else -> return
      }
    }
  }

  fun release() {
    active = false
    synchronized(lock) {
      try {
        codec?.stop()
      } catch (e: IllegalStateException) {
        BLog.w(TAG, "Decoder stop: ${e.message}")
      }
      codec?.release()
      codec = null
    }
  }

  private companion object {
    const val TAG = "DAT:STREAM:VideoDecoder"
    const val TIMEOUT_US = 10_000L
  }
}
