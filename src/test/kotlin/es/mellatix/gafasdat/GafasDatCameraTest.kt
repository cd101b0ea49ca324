/*
 * Runs GafasDat's camera jobs end to end through ExpoHost against a GlassesRig with a
 * GlassesStreamCapability and served media. The module's emitted JSON lines are read to follow its
 * session, camera and capture states. Each job is started and awaited for up to 40 s. tearDown
 * destroys the host before resetting Wearables and closing the rig.
 */
package es.mellatix.gafasdat

import android.util.Base64
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.internal.GlassesRig
import example.ExpoHost
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.glasses.GlassesStreamCapability
import standin.glasses.serveMedia

/** GafasDat's camera jobs called by name through the Expo host, with the glasses stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class GafasDatCameraTest {
  private val rig = GlassesRig()
  private val capability = GlassesStreamCapability().install(rig.dwa)
  private val media = rig.glasses.serveMedia()
  private val lines = CopyOnWriteArrayList<String>()
  /**
   * Every emitted line is collected into a copy-on-write list, so lines can arrive while events
   * iterates over it.
   */
  private val host = ExpoHost(listOf(GafasDatModule())) { lines += it }

  @After
  fun tearDown() {
    host.destroy()
    Wearables.reset()
    rig.close()
  }

  private fun call(f: String): Any? = host.await(host.start("GafasDat", f), 40_000)

  private fun rejection(f: String): String? = runCatching { call(f) }.exceptionOrNull()?.message

  private fun events(tipo: String): List<String> =
      lines.mapNotNull { Regex("\"tipo\":\"$tipo\",\"estado\":\"(\\w+)\"").find(it)?.groupValues?.get(1) }

  @Test
  fun conectarFotoDosVecesApagarYDesconectar() {
    call("inicializar")
    call("conectar")
    assertTrue(events("sesion").contains("STARTED"))
    repeat(2) {
      val jpeg = Base64.decode(call("foto") as String, Base64.DEFAULT)
      assertTrue(jpeg.isNotEmpty())
    }
    assertEquals(2, media.photosTaken)
    // Each photo emits one inicio and one fin capture event, so two photos give two pairs in
    // order.
    assertEquals(listOf("inicio", "fin", "inicio", "fin"), events("disparado"))
    assertTrue(events("camara").containsAll(listOf("STARTING", "STREAMING")))
    call("apagarCamara")
    assertEquals(listOf("STOPPED", "CLOSED"), events("camara").takeLast(2))
    // Once the camera is off, foto is rejected with this message until conectar runs again.
    assertEquals("Conecta antes la cámara de las gafas.", rejection("foto"))
    call("desconectar")
    assertEquals("STOPPED", events("sesion").last())
    rig.waitFor("the glasses' stream stopped") { !capability.active }
  }

  @Test
  fun conectarDeNuevoNadaMasApagarLaCamara() {
    call("inicializar")
    call("conectar")
    call("apagarCamara")
    // The glasses answer the old session's stop after the new one has asked to start.
    rig.sessions.stopAnswerDelayMs = 300
    call("conectar")
    // Despite the late stop answer for the old session, the new session must end STARTED and a
    // photo must still come back non-empty.
    assertEquals("STARTED", events("sesion").last())
    assertTrue(Base64.decode(call("foto") as String, Base64.DEFAULT).isNotEmpty())
  }
}
