package es.mellatix.gafasdat

import com.meta.wearable.dat.camera.Camera
import com.meta.wearable.dat.core.types.DeviceSessionError
import expo.modules.kotlin.exception.CodedException

// Con error: las gafas no dejaron abrir la cámara.
object CameraOpenError : (DeviceSessionError, Throwable) -> Camera {
  /**
   * Always throws; only e goes into the message, and cause is not attached.
   */
  override operator fun invoke(e: DeviceSessionError, cause: Throwable): Camera =
    throw CodedException("Las gafas no dejaron abrir la cámara: $e")
}
