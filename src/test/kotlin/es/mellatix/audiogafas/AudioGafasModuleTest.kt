/*
 * Drives the AudioGafas module's functions by name through ExpoHost under Robolectric and checks
 * each against the shadowed AudioManager, TextToSpeech and ToneGenerator. The functions cover the
 * headset name, routing call audio to a Bluetooth SCO headset and releasing it, speech that
 * resolves true only when the engine finishes, and a beep. Plain checks go through call, which
 * waits for the result. The speech races use host.start and host.await so the test can act while a
 * call is still pending, and hasta polls for a condition from the test thread. Each test builds a
 * fresh host and destroys it in tearDown.
 */
package es.mellatix.audiogafas

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import example.ExpoHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers

/** Each job called by name through the Expo host, with the phone's audio and speech engine. */
@RunWith(RobolectricTestRunner::class)
class AudioGafasModuleTest {
  private lateinit var host: ExpoHost
  private lateinit var audio: AudioManager

  @Before
  fun setUp() {
    host = ExpoHost(listOf(AudioGafasModule()))
    // Taken from the host's application so the asserts read the audio mode and device that the
    // module changes.
    audio = host.app.getSystemService(AudioManager::class.java)!!
  }

  @After fun tearDown() = host.destroy()

  private fun call(f: String, vararg args: Any?) = host.call("AudioGafas", f, *args)

  // Waits without turning the phone, so that nothing the main thread holds runs meanwhile.
  private fun hasta(cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    // Polls every 5 ms for at most 5000 ms and gives false on timeout, so the caller's assertTrue
    // fails instead of hanging.
    while (!cond()) if (System.currentTimeMillis() > end) return false else Thread.sleep(5)
    return true
  }

  @Test
  fun nombre_esElDelCascoConectadoONull() {
    // With no headset connected, nombre yields null rather than an empty name.
    assertNull(call("nombre"))
    host.phone.connectHeadset("Gafas BT")
    assertEquals("Gafas BT", call("nombre"))
  }

  @Test
  fun encender_enrutaLaLlamadaAlCascoYSinCascoDaFalse() {
    // encender gives false without a headset. With one connected it picks the SCO device and
    // switches to communication mode, both checked below.
    assertEquals(false, call("encender"))
    host.phone.connectHeadset("Gafas BT")
    assertEquals(true, call("encender"))
    assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.communicationDevice?.type)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
  }

  @Suppress("DEPRECATION")
  @Test
  fun puesto_diceSiSuenaElSco() {
    assertEquals(false, call("puesto"))
    // The setter is deprecated, hence the suppression; puesto follows this flag, false before and
    // true after.
    audio.isBluetoothScoOn = true
    assertEquals(true, call("puesto"))
  }

  @Test
  fun hablar_resuelveTrueCuandoElMotorAcaba() {
    // The call resolves only after the engine has spoken. The params show the module asked for
    // STREAM_VOICE_CALL, the same stream as the routed call.
    assertEquals(true, call("hablar", "hola", 1.0))
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
    assertEquals("hola", shadowOf(tts).lastSpokenText)
    assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams()?.getInt("streamType"))
  }

  @Test
  fun hablar_conMotorQueNoArrancaResuelveFalseTambienLaSegundaVez() {
    host.phone.ttsWorks = false
    // With ttsWorks false the engine fails to start. The second call shows the failed engine is
    // not kept as usable: it resolves false again instead of hanging or speaking.
    assertEquals(false, call("hablar", "hola", 1.0))
    assertEquals(false, call("hablar", "otra vez", 1.0))
  }

  @Test
  @Config(shadows = [MotorSinInstalar::class])
  fun hablar_conMotorQueFallaAlCrearseResuelveFalseTambienLaSegundaVez() {
    // Unlike the ttsWorks case, here the ERROR answer arrives inside the TextToSpeech constructor,
    // through MotorSinInstalar.
    assertEquals(false, call("hablar", "hola", 1.0))
    assertEquals(false, call("hablar", "otra vez", 1.0))
  }

  /** A phone with no speech engine: Android answers ERROR inside the constructor, and only then. */
  @Implements(TextToSpeech::class)
  class MotorSinInstalar : ShadowTextToSpeech() {
    @RealObject private lateinit var motor: TextToSpeech

    @Implementation
    override fun initTts(): Int {
      // Reads the listener the real TextToSpeech stored in its private mInitListener field by
      // reflection. That way onInit(ERROR) runs while the constructor is still executing.
      ReflectionHelpers.getField<TextToSpeech.OnInitListener>(motor, "mInitListener").onInit(TextToSpeech.ERROR)
      return TextToSpeech.ERROR
    }

    // Android answers once: the phone's usual later answer reaches nothing.
    override fun getOnInitListener() = TextToSpeech.OnInitListener {}
  }

  @Test
  fun hablar_otraVezCortaLoAnteriorQueResuelveFalse() {
    // start returns a pending call, so a second hablar can be issued while the first is still
    // speaking.
    val primera = host.start("AudioGafas", "hablar", "hola", 1.0)
    // answerTts is retried until there is an engine to answer, because the engine is created after
    // start returns.
    assertTrue(hasta { host.phone.answerTts() })
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    assertTrue(hasta { tts.lastSpokenText == "hola" })
    val segunda = host.start("AudioGafas", "hablar", "adiós", 1.0)
    assertTrue(hasta { tts.lastSpokenText == "adiós" })
    // QUEUE_FLUSH: Android stops the first utterance (the module's ag-1) and tells only onStop.
    tts.utteranceProgressListener.onStop("ag-1", true)
    // The stopped first call resolves false, and the second still resolves true.
    assertEquals(false, host.await(primera))
    assertEquals(true, host.await(segunda))
  }

  @Test
  fun pitido_suenaUnTono() {
    assertEquals(true, call("pitido"))
    // single() fails unless exactly one tone was played, and that tone must be TONE_PROP_BEEP2.
    assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().single().type())
  }

  @Test
  fun apagar_sueltaElCascoYVuelveAlModoNormal() {
    host.phone.connectHeadset("Gafas BT")
    assertEquals(true, call("encender"))
    // The result of apagar is not checked. Its effect is read from AudioManager: no communication
    // device and normal mode.
    call("apagar")
    assertNull(audio.communicationDevice)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun onDestroy_resuelveFalseLoQueSeEstaDiciendo() {
    val c = host.start("AudioGafas", "hablar", "hola", 1.0)
    // The engine starts and begins speaking; its end stays queued on the main thread.
    assertTrue(hasta { host.phone.answerTts() })
    // Destroying the host mid-utterance must settle the pending call with false rather than leave
    // it unresolved.
    host.destroy()
    assertEquals(false, host.await(c))
  }

  @Test
  fun onDestroy_resuelveFalseLoQueEsperaAlMotor() {
    val c = host.start("AudioGafas", "hablar", "hola", 1.0)
    // Waits only until the engine object exists, not for its init answer, so destroy meets a call
    // still waiting for the engine.
    assertTrue(hasta { ShadowTextToSpeech.getLastTextToSpeechInstance() != null })
    host.destroy()
    assertEquals(false, host.await(c))
  }
}
