/*
 * Value types describing the video, audio and photo formats and codecs the stream uses, with their
 * defaults.
 */
package com.meta.wearable.dat.camera.internal.codec.types

import android.media.MediaFormat

internal enum class VideoCodec(val type: String) {
  /**
   * type is the MIME string given to MediaCodec.createDecoderByType.
   */
  H264(MediaFormat.MIMETYPE_VIDEO_AVC),
  HEVC(MediaFormat.MIMETYPE_VIDEO_HEVC),
}

/** Video the stream asks the glasses for; sizes in pixels, bit rate in bits per second. */
internal data class VideoFormat(
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val bitRate: Int,
    val iFrameInterval: Int,
    val codec: VideoCodec = VideoCodec.H264,
) {
  companion object {
    /** Highest first: getFrameRate relies on the order. */
    val SUPPORTED_FRAME_RATES = listOf(30, 24, 15)
    /**
     * The default is 720 wide by 1280 high at 30 fps and 2,000,000 bits per second.
     */
    val defaultFormat = VideoFormat(720, 1280, 30, 2_000_000, 1)
  }
}

/** The ordinal is the AAC audio object type (1 main, 2 low complexity), as the glasses read it. */
internal enum class AacProfile {
  /**
   * NONE keeps MAIN at ordinal 1 and LC at ordinal 2. Reordering these changes the codec config
   * that the audio decoder builds.
   */
  NONE,
  MAIN,
  LC,
}

internal data class AudioFormat(
    val sampleRate: Int,
    val bitRate: Int,
    val channelCount: Int,
    val codecProfile: AacProfile = AacProfile.LC,
) {
  companion object {
    /**
     * The default is 48 kHz, 64,000 bits per second and one channel, with the LC profile.
     */
    val defaultFormat = AudioFormat(48_000, 64_000, 1)
  }
}

internal enum class PhotoType {
  BITMAP,
  HEIC,
}

internal data class PhotoFormat(val type: PhotoType) {
  companion object {
    val defaultFormat = PhotoFormat(PhotoType.HEIC)
  }
}
