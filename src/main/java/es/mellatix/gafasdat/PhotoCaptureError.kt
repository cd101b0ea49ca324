package es.mellatix.gafasdat

import com.meta.wearable.dat.camera.types.CaptureError
import com.meta.wearable.dat.camera.types.PhotoData
import expo.modules.kotlin.exception.CodedException

// Con error: el SDK no pudo sacar la foto.
object PhotoCaptureError : (CaptureError, Throwable) -> PhotoData {
  /**
   * Always throws; the message carries e's text, and cause is not chained.
   */
  override operator fun invoke(e: CaptureError, cause: Throwable): PhotoData =
    throw CodedException("No salió la foto: $e")
}
