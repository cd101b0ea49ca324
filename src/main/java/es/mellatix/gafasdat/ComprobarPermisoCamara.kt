/*
 * Returns "Granted" only when the camera permission check succeeds with PermissionStatus.Granted;
 * any other status or a failed check gives "Denied". Throws if inicializado is false.
 */
package es.mellatix.gafasdat

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import expo.modules.kotlin.exception.CodedException

public suspend fun comprobarPermisoCamara(modulo: GafasDatModule): String {
  modulo.exige29()
  if (!modulo.inicializado)
    throw CodedException("Primero hay que inicializar.")
  val r = Wearables.checkPermissionStatus(Permission.CAMERA)
  return if (r.getOrNull() is PermissionStatus.Granted) "Granted" else "Denied"
}
