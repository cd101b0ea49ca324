/*
 * This is an interface only. The register calls set what the media link forwards, which formats
 * and streams it requests and where video renders. connect, startStreaming, stopStreaming,
 * disconnect and terminate drive its lifecycle, sendEvent takes events in, and
 * registerEventListener takes a listener.
 */
package com.meta.wearable.dat.camera.internal.coordinator.intf

import android.view.Surface
import com.meta.wearable.dat.camera.internal.codec.types.AudioFormat
import com.meta.wearable.dat.camera.internal.codec.types.PhotoFormat
import com.meta.wearable.dat.camera.internal.codec.types.VideoFormat
import com.meta.wearable.dat.camera.internal.events.Event
import com.meta.wearable.dat.camera.internal.listeners.EventListener

/** Drives the media link of a stream: what to forward, and connect/stream/photo requests. */
internal interface EventCoordinator {
  fun registerToReceiveEncodedVideo(enabled: Boolean)

  fun registerToReceiveEncodedAudio(enabled: Boolean)

  fun registerToReceiveDecodedVideo(enabled: Boolean)

  fun registerToReceiveDecodedAudio(enabled: Boolean)

  /**
   * It accepts only a non-null Surface, so this interface offers no way to clear a registered
   * surface.
   */
  fun registerRenderingSurface(surface: Surface)

  fun registerCustomVideoFormat(videoFormat: VideoFormat)

  fun registerCustomAudioFormat(audioFormat: AudioFormat)

  fun registerCustomPhotoFormat(photoFormat: PhotoFormat)

  fun registerVideoStreamingEnabled(enabled: Boolean)

  fun registerAudioStreamingEnabled(enabled: Boolean)

  fun registerPhotoCaptureEnabled(enabled: Boolean)

  fun capturePhoto()

  fun registerEventListener(listener: EventListener)

  fun connect()

  fun startStreaming()

  fun stopStreaming()

  fun disconnect()

  fun sendEvent(event: Event)

  fun terminate()
}
