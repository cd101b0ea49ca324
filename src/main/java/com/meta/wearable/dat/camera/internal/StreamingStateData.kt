/*
 * A plain holder of the media coordinator's requested settings and open resources, with no logic
 * of its own.
 */
package com.meta.wearable.dat.camera.internal

import android.view.Surface
import com.facebook.wearable.datax.LocalChannel
import com.meta.wearable.dat.camera.internal.codec.AudioDecoder
import com.meta.wearable.dat.camera.internal.codec.VideoDecoder
import com.meta.wearable.dat.camera.internal.codec.types.AudioFormat
import com.meta.wearable.dat.camera.internal.codec.types.PhotoFormat
import com.meta.wearable.dat.camera.internal.codec.types.VideoFormat

/** What the media coordinator was asked for, and what it holds open. */
internal class StreamingStateData {
  /**
   * Each field is volatile, so other threads see a write at once. Related fields are not updated
   * together, though, and a reader may see some old values alongside some new ones.
   */
  @Volatile var mediaStreamChannel: LocalChannel? = null
  @Volatile var decodedVideoForwarding = false
  @Volatile var encodedVideoForwarding = false
  @Volatile var decodedAudioForwarding = false
  @Volatile var encodedAudioForwarding = false
  @Volatile var videoEnabled = false
  @Volatile var audioEnabled = false
  @Volatile var photoCaptureEnabled = false
  /**
   * Only a reference is kept here; nothing in this class releases the surface or the decoders.
   */
  @Volatile var surface: Surface? = null
  @Volatile var videoDecoder: VideoDecoder? = null
  @Volatile var audioDecoder: AudioDecoder? = null
  @Volatile var videoFormat: VideoFormat? = null
  @Volatile var audioFormat: AudioFormat? = null
  @Volatile var photoFormat: PhotoFormat? = null
}
