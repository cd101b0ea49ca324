package es.mellatix.gafasdat

import com.meta.wearable.dat.camera.types.PhotoData

// Sin error: devuelve la foto tal cual.
object PhotoPassThrough : (PhotoData) -> PhotoData {
  /**
   * Returns PhotoData, the same type as PhotoCaptureError, so either fits one branch.
   */
  override operator fun invoke(photo: PhotoData) = photo
}
