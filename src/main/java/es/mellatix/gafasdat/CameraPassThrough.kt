package es.mellatix.gafasdat

import com.meta.wearable.dat.camera.Camera

// Sin error: devuelve la cámara tal cual.
object CameraPassThrough : (Camera) -> Camera {
  /**
   * Returns Camera, the same type as CameraOpenError, so either fits one branch.
   */
  override operator fun invoke(c: Camera) = c
}
