/*
 * Opens a device session with the glasses, or reuses the current one, then waits for it to report
 * a state and returns that state's name. Session creation is retried only while the error mentions
 * NO_ELIGIBLE_DEVICE. During each wait, the link status is reported through modulo.aviso. A new
 * session is stored on modulo, watched by a coroutine on modulo.alcance, and then started. If no
 * state arrives within 25 seconds, soltarTodo is called and an error is thrown.
 */
package es.mellatix.gafasdat

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.LinkState
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

public suspend fun abrirSesion(modulo: GafasDatModule, builder: ModuleDefinitionBuilder): String {
  modulo.exige29()
  if (!modulo.inicializado)
    throw CodedException("Primero hay que inicializar.")
  // Si no se puede leer el estado, la sesión se da por parada.
  val estadoPrevio = try { modulo.sesion?.state?.value } catch (t: Throwable) { DeviceSessionState.STOPPED }
  // A stopped or stopping session is handed to soltarTodo, and a new one is created below only if
  // modulo.sesion ends up null.
  if (estadoPrevio == DeviceSessionState.STOPPED ||
      estadoPrevio == DeviceSessionState.STOPPING) {
    modulo.soltarTodo()
  }
  if (modulo.sesion == null) {
    var abierta: DeviceSession? = null
    var ultimoError = ""
    // At most 20 attempts with 1500 ms pauses, which is roughly 30 seconds of waiting before
    // giving up.
    for (intento in 0 until 20) {
      val r = Wearables.createSession(AutoDeviceSelector())
      val ok = r.getOrNull()
      if (ok != null) {
        abierta = ok
        break
      } else {
        // A failure without an error object is recorded as "?", so it stops the retries.
        ultimoError = r.errorOrNull()?.toString() ?: "?"
        // Solo se reintenta mientras no haya gafas disponibles.
        if (!ultimoError.contains("NO_ELIGIBLE_DEVICE")) break
        // Any device whose link is CONNECTED counts, and a device whose state can't be read counts
        // as not connected.
        val conectadas =
            Wearables.devicesMetadata.values.any { flujo ->
              try { flujo.value.linkState == LinkState.CONNECTED }
                  catch (t: Throwable) { false }
            }
        modulo.aviso("enlace",
                     if (conectadas) "CONNECTED" else "CONNECTING")
        delay(1500)
      }
    }
    val s = abierta
        ?: throw CodedException(
            "No pude abrir sesión con las gafas: ${ultimoError.ifEmpty { "NO_ELIGIBLE_DEVICE" }}")
    modulo.sesion = s
    // The watcher is launched before s.start(), so it is already collecting when the session
    // begins.
    modulo.vigilaSesion = modulo.alcance.launch(Dispatchers.Unconfined) { collectSessionState(s, modulo) }
    s.start()
  }
  val sesion = modulo.sesion
      ?: throw CodedException("La sesión se cayó nada más abrir.")
  // withTimeoutOrNull yields null after 25000 ms, and the check below handles that case.
  val estado = withTimeoutOrNull(25000) { awaitSessionState(sesion) }
  if (estado == null) {
    modulo.soltarTodo()
    throw CodedException(
        "Las gafas no contestan. ¿Encendidas, con las patillas abiertas y el Bluetooth puesto?")
  }
  return estado.name
}
