/*
 * Gives each capturePhoto failure a singleton with a fixed description. toString shows the class
 * name, such as NotStreaming, and falls back to the description only when there is no simple name.
 */
package com.meta.wearable.dat.camera.types

import com.meta.wearable.dat.core.types.DatError

/** Why capturePhoto gave no photo. */
sealed class CaptureError(val description: String) : DatError {
  object DeviceDisconnected : CaptureError("No device is connected to the stream")

  object NotStreaming : CaptureError("The stream is not streaming")

  object CaptureInProgress : CaptureError("Another photo capture is in progress")

  object CaptureFailed : CaptureError("The photo capture failed")

  override fun toString(): String = this::class.simpleName ?: description
}
