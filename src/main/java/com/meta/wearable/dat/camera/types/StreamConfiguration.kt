/*
 * Holds the public stream types: the caller's configuration (MEDIUM quality, 24 fps and compressed
 * video by default), the quality levels, the stream's lifecycle states and the frame delivered to
 * the caller.
 */
package com.meta.wearable.dat.camera.types

/** What the caller asks of the stream; the frame rate is rounded down to a supported one. */
data class StreamConfiguration(
    val videoQuality: VideoQuality = VideoQuality.MEDIUM,
    val frameRate: Int = 24,
    val compressVideo: Boolean = true,
)

enum class VideoQuality {
  HIGH,
  MEDIUM,
  LOW,
}

enum class StreamState {
  STOPPED,
  STARTING,
  STREAMING,
  PAUSED,
  STOPPING,
  CLOSED,
}

/** One video frame: encoded bytes when compressVideo is set, decoded pixels otherwise. */
class VideoFrame(
    val buffer: ByteArray,
    val width: Int,
    val height: Int,
    val shouldRender: Boolean,
    val isIdleAnimation: Boolean,
    val timestamp: Long,
)
