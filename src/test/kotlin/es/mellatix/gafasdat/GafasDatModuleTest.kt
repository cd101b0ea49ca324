/*
 * Tests GafasDat's registration, device, camera-permission and companion-screen jobs through
 * ExpoHost, with CompanionStandIn, GafasDatPhone and installed glasses. setUp clears persisted
 * state and installs the phone before building the host. inicializar waits for AVAILABLE and
 * subscribes to the registration error stream. registrar waits until the module's emitted registro
 * events end in a given state. tearDown cancels the watcher, destroys the host, resets Wearables
 * and closes the attestation server, so every test starts unregistered.
 */
package es.mellatix.gafasdat

import android.os.Looper
import com.meta.wearable.acdc.sdk.store.ACDCStore
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.RegistrationError
import example.ExpoHost
import example.GafasDatPhone
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.companion.CompanionApp
import standin.companion.CompanionScreens
import standin.companion.CompanionScreens.Answer
import standin.companion.CompanionStandIn
import standin.glasses.DeviceInfoServices
import standin.glasses.DwaService
import standin.glasses.SessionService
import standin.glasses.installGlasses

/** The registration, permission and screen jobs, called by name through the Expo host. */
@RunWith(RobolectricTestRunner::class)
class GafasDatModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val printed = CopyOnWriteArrayList<String>()
  private val errors = CopyOnWriteArrayList<RegistrationError>()
  /**
   * Runs the error-stream collector and is cancelled in tearDown, so a collector from one test
   * never keeps adding to the next test's errors.
   */
  private val watcher = CoroutineScope(Dispatchers.Default)
  private lateinit var host: ExpoHost

  @Before
  fun setUp() {
    // The link layer's store and the companion outlive a test: each starts unregistered.
    ACDCStore.getInstance(app).clearManifestFile()
    CompanionStandIn.reset()
    // Installs the companion app and the attestation server; the tests read
    // GafasDatPhone.attestation, and tearDown closes it.
    GafasDatPhone.install(app)
    host = ExpoHost(listOf(GafasDatModule())) { printed += it }
  }

  @After
  fun tearDown() {
    watcher.cancel()
    host.destroy()
    Wearables.reset()
    GafasDatPhone.attestation?.close()
  }

  /**
   * host.call waits for the result and throws CodedException when the module rejects, which
   * rejection turns into its message.
   */
  private fun call(f: String) = host.call("GafasDat", f)

  private fun rejection(f: String): String? =
      try {
        call(f)
        null
      } catch (e: CodedException) {
        e.message
      }

  private fun registro() =
      printed.mapNotNull { Regex("\"tipo\":\"registro\",\"estado\":\"(\\w+)\"").find(it)?.groupValues?.get(1) }

  /** Initializes (the registrar reports before it returns) and waits for the glasses nearby. */
  private fun inicializar() {
    call("inicializar")
    // estadoRegistro is polled because the glasses are found only after inicializar returns.
    assertTrue(host.waitFor { call("estadoRegistro") == "AVAILABLE" })
    // Subscribed before returning: the stream keeps no errors for late collectors.
    watcher.launch(start = CoroutineStart.UNDISPATCHED) {
      Wearables.registrationErrorStream.collect { errors += it }
    }
  }

  private fun registrar(estado: String): Boolean {
    call("registrar")
    // Only the last registro state counts, so the wanted state appearing earlier and then passing
    // does not satisfy the wait.
    return host.waitFor { registro().lastOrNull() == estado }
  }

  @Test
  fun antesDeInicializar_rechazaConElMensajeDelModulo() {
    // disponible, estadoRegistro and dispositivos answer before initialization (true, SIN_INICIAR,
    // an empty list); the jobs in the loop must reject.
    assertEquals(true, call("disponible"))
    assertEquals("SIN_INICIAR", call("estadoRegistro"))
    assertEquals(emptyList<Any>(), call("dispositivos"))
    for (f in listOf("registrar", "permisoCamara", "pedirPermisoCamara", "abrirActualizacionFirmware", "abrirActualizacionAppGafas")) {
      // The job name is the assertion message, so a failure names the job that did not reject.
      assertEquals(f, "Primero hay que inicializar.", rejection(f))
    }
  }

  @Test
  fun registrar_conAtestacion_pasaPorRegistrandoARegistradoYSeDesregistra() {
    inicializar()
    assertTrue(registrar("REGISTERED"))
    // distinct collapses repeated events and keeps the order of first appearance.
    assertEquals(listOf("AVAILABLE", "REGISTERING", "REGISTERED"), registro().distinct())
    // The link carried an attested key for the server's challenge, chain leaf first.
    val link = CompanionScreens.opened.single()
    // The session id carried by the link must be one the attestation server issued a challenge
    // for.
    assertTrue(GafasDatPhone.attestation!!.challenges.containsKey(link.getStringExtra("attestationSessionId")))
    assertEquals(2, link.getStringExtra("attestationCertChain")!!.lines().size)
    assertEquals("1234567890", link.getStringExtra("metaAppId"))

    Wearables.startUnregistration(host.activity)
    assertTrue(host.waitFor { registro().lastOrNull() == "AVAILABLE" })
    // Detection was off while registered, so the glasses are seen again only once it restarts.
    assertEquals(listOf("UNREGISTERING", "UNAVAILABLE", "AVAILABLE"), registro().takeLast(3))
    // A clean register and unregister round must emit no registration error.
    assertEquals(emptyList<RegistrationError>(), errors)
  }

  @Test
  fun registrar_canceladoOSinRespuesta_vuelveAtrasConFallo() {
    inicializar()
    // With CANCEL the companion refuses the registration: the module falls back to AVAILABLE and
    // one FAILED_TO_REGISTER arrives.
    CompanionScreens.registrationAnswer = Answer.CANCEL
    call("registrar")
    // The error and the module's event come on their own threads: both are awaited.
    assertTrue(host.waitFor { errors.isNotEmpty() && registro().lastOrNull() == "AVAILABLE" })
    assertEquals(listOf(RegistrationError.FAILED_TO_REGISTER), errors)
    assertEquals(listOf("REGISTERING", "AVAILABLE"), registro().takeLast(2))

    CompanionScreens.registrationAnswer = Answer.IGNORE
    // With IGNORE the state stays REGISTERING, which is what registrar waits for here.
    assertTrue(registrar("REGISTERING"))
    // Nobody answers: after 30 s the registration gives up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
    assertTrue(host.waitFor { registro().last() == "UNAVAILABLE" && errors.size == 2 })
    // Both the cancelled attempt and the timed-out one report FAILED_TO_REGISTER.
    assertEquals(List(2) { RegistrationError.FAILED_TO_REGISTER }, errors)
  }

  @Test
  fun registrar_sinCompanionFallaYSinServidorDeAtestacionSigue() {
    inicializar()
    CompanionApp.uninstall(app)
    call("registrar")
    assertTrue(host.waitFor { errors.isNotEmpty() })
    // Without the companion app, registering fails at once with the error asserted here, and the
    // state stays AVAILABLE.
    assertEquals(listOf(RegistrationError.META_AI_NOT_INSTALLED), errors)
    assertEquals("AVAILABLE", call("estadoRegistro"))

    GafasDatPhone.install(app)
    // With the companion back but the attestation server closed, registration still succeeds; only
    // the certificate chain is missing from the link.
    GafasDatPhone.attestation!!.close()
    assertTrue(registrar("REGISTERED"))
    assertNull(CompanionScreens.opened.single().getStringExtra("attestationCertChain"))
  }

  @Test
  fun dispositivosYPermisoCamara_conLasGafasEnlazadas() {
    // The glasses get device-info and session services, and the DwaService is kept so the test can
    // flip its camera permission.
    val gafas = installGlasses(app, name = "Gafas").also { DeviceInfoServices().install(it); SessionService().install(it) }
    val dwa = DwaService().install(gafas)
    // finally closes the service and the glasses even when an assert fails.
    try {
      inicializar()
      assertTrue(registrar("REGISTERED"))
      // Registered, the companion's manifest names the glasses and the kit links to them.
      assertTrue(host.waitFor { (call("dispositivos") as List<*>).any { (it as Map<*, *>)["compatibilidad"] == "COMPATIBLE" } })
      val d = (call("dispositivos") as List<*>).single() as Map<*, *>
      assertEquals(listOf("Gafas", "CONNECTED"), listOf(d["nombre"], d["enlace"]))
      assertTrue(d["firmware"] != "?")
      assertEquals("Granted", call("permisoCamara"))
      // Flipping the service's flag changes the next permisoCamara answer, so the answer is not
      // cached by the module.
      dwa.permissionGranted = false
      assertEquals("Denied", call("permisoCamara"))
    } finally {
      dwa.close()
      gafas.close()
    }
  }

  @Test
  fun pedirPermisoCamara_daGrantedYDeniedSiElCompanionNiega() {
    inicializar()
    // The companion grants by default; setting permissionAnswer to DENY makes the next request
    // come back Denied.
    assertEquals("Granted", call("pedirPermisoCamara"))
    CompanionScreens.permissionAnswer = "DENY"
    assertEquals("Denied", call("pedirPermisoCamara"))
    // The last opened intent's data is the request link, carrying the app's package, CAMERA, the
    // app id and the app name as query parameters.
    assertEquals(
        "fb-viewapp://device/permissions/request?appPackageName=${app.packageName}" +
            "&devicePermission=CAMERA&metaAppId=1234567890&appName=MellaTix",
        CompanionScreens.opened.last().data.toString())
  }

  @Test
  fun actualizacionesYMetaAI_abrenLasPantallasDelCompanion() {
    call("abrirMetaAI")
    // The first job here works before initialization and opens one companion screen.
    assertTrue(host.waitFor { CompanionScreens.opened.size == 1 })
    inicializar()
    // With devMode set, the registration leaves Wearables.isDevMode true, and the app-update link
    // carries isDevMode=true.
    CompanionScreens.devMode = true
    assertTrue(registrar("REGISTERED"))
    assertTrue(Wearables.isDevMode())
    call("abrirActualizacionFirmware")
    call("abrirActualizacionAppGafas")
    assertTrue(host.waitFor { CompanionScreens.opened.size == 4 })
    // drop(2) skips the screen opened first and the registration screen, leaving the two update
    // links.
    val links = CompanionScreens.opened.drop(2).map { it.data.toString() }
    assertEquals(
        listOf(
            "fb-viewapp://stella/dat?action=update_firmware&minAppVersion=282&sdkVersion=0.9.0.30.0",
            "fb-viewapp://stella/dat?action=update_dat_app&minAppVersion=282&sdkVersion=0.9.0.30.0" +
                "&appId=1234567890&isDevMode=true"),
        links)
  }

  @Test
  fun inicializar_otraVezOTrasRecargarElJS_vale() {
    inicializar()
    // A second inicializar on the same module answers the current state instead of failing.
    assertEquals("AVAILABLE", call("inicializar"))
    // A reloaded JS side gets a new module while the kit stays started.
    val recargado = ExpoHost(listOf(GafasDatModule()))
    assertEquals("AVAILABLE", recargado.call("GafasDat", "inicializar"))
    recargado.destroy()
    // After reset, Wearables.initialize succeeds again.
    Wearables.reset()
    assertTrue(Wearables.initialize(app).isSuccess)
  }
}
