package es.mellatix.gafasdat

import android.app.Activity
import com.meta.wearable.dat.core.types.Permission
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/**
 * Abre la app Meta AI para pedir el permiso de cámara. Si no se puede abrir,
 * olvida la promesa pendiente del permiso y la rechaza.
 */
internal class PermisoLanzador(
  private val actividad: Activity,
  private val modulo: GafasDatModule,
  private val promesa: Promise,
) : Runnable {
  override fun run() {
    try {
      // The request code lets the activity result be matched back to this permission request.
      actividad.startActivityForResult(
        modulo.contratoPermiso.createIntent(actividad, Permission.CAMERA),
        modulo.codigoPermiso,
      )
    } catch (t: Throwable) {
      // Cleared before rejecting, so the module no longer holds this promise once it has been
      // rejected.
      modulo.promesaPermiso = null
      promesa.reject(CodedException("No pude abrir la app Meta AI: ${t.message}"))
    }
  }
}
