/*
 * Takes one photo through the open session and returns it as single-line Base64 JPEG. The camera
 * is added and its stream started only when modulo.camara is null; it is then kept on modulo with
 * a state watcher, so later calls reuse it. Each call waits up to 20 s for the stream state and
 * calls soltarCamara before throwing if none arrives. A failed capture is retried once after 1.2
 * s. Bitmap results are compressed to JPEG at quality 85, while HEIC bytes must first decode to a
 * bitmap on this phone.
 */
package es.mellatix.gafasdat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.meta.wearable.dat.camera.addCamera
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.VideoQuality
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

public suspend fun capturarFoto(modulo: GafasDatModule, builder: ModuleDefinitionBuilder): String {
  modulo.exige29()
  val sesion = modulo.sesion ?: throw CodedException("No hay sesión con las gafas.")
  if (modulo.camara == null) {
    val camera = sesion.addCamera(StreamConfiguration(VideoQuality.MEDIUM, 24, true))
        .fold(CameraPassThrough, CameraOpenError)
    modulo.camara = camera
    modulo.vigilaCamara = modulo.alcance.launch(Dispatchers.Unconfined) { collectCameraState(camera, modulo) }
    // If the stream fails to start, soltarCamara runs before the error is thrown.
    camera.stream.start().errorOrNull()?.let {
      modulo.soltarCamara()
      throw CodedException("El vídeo de las gafas no arrancó: $it")
    }
  }
  val camera = modulo.camara ?: throw CodedException("La cámara se cerró a mitad.")
  withTimeoutOrNull(20000) { awaitStreamState(camera) } ?: run {
    // The last stream state is included in the message to show where it stopped.
    val ultimo = camera.stream.state.value
    modulo.soltarCamara()
    throw CodedException(
        "La cámara no llegó a emitir (se quedó en $ultimo). " +
            "¿LED tapado, patillas cerradas o batería baja?")
  }
  // Un fallo en el primer disparo se reintenta una vez.
  var disparo = camera.stream.capturePhoto()
  if (disparo.errorOrNull() != null) {
    delay(1200)
    disparo = camera.stream.capturePhoto()
  }
  val foto: PhotoData =
      disparo.fold(PhotoPassThrough, PhotoCaptureError)
  val jpg: ByteArray =
      when (foto) {
        is PhotoData.Bitmap -> {
          val out = ByteArrayOutputStream()
          foto.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
          out.toByteArray()
        }
        is PhotoData.HEIC -> {
          // The bytes from the buffer's position to its limit are copied, and get advances the
          // position.
          val bytes = foto.data.remaining()
              .let { n -> ByteArray(n).also { foto.data.get(it) } }
          // decodeByteArray returns null when the phone cannot decode the format.
          val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
              ?: throw CodedException(
                  "La foto llegó en un formato que este teléfono no sabe leer.")
          val out = ByteArrayOutputStream()
          bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
          out.toByteArray()
        }
        else -> throw CodedException("Formato de foto desconocido.")
      }
  // NO_WRAP keeps the encoded string on a single line.
  return Base64.encodeToString(jpg, Base64.NO_WRAP)
}
