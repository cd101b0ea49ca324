package es.mellatix.audiogafas

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Control de las gafas Bluetooth desde JS vía AudioManager.
 *
 * "hablar": TTS con speak() + callback UtteranceProgressListener que resuelve la promesa.
 */
class AudioGafasModule : Module() {

  // Tipos de dispositivo BT aceptados: TYPE_BLUETOOTH_SCO (7) y TYPE_BLE_HEADSET (26)
  private val tiposBt = setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET)

  private var tts: TextToSpeech? = null
  private var ttsListo = false
  private val ttsPendientes = mutableListOf<() -> Unit>()
  private val hablando = ConcurrentHashMap<String, Promise>()
  private var contador = 0

  // Contexto Expo lazy (se resuelve en cada llamada, no en init)
  private val ctx get() = appContext.reactContext

  private fun audio(): AudioManager? =
    ctx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  // Dispositivo BT de comunicación: Android 12+ vía availableCommunicationDevices;
  // Android <12: getDevices(GET_DEVICES_INPUTS), mismos tipos
  private fun dispositivo(am: AudioManager): AudioDeviceInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      am.availableCommunicationDevices.firstOrNull { it.type in tiposBt }
    else
      am.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.type in tiposBt }

  @Suppress("DEPRECATION")
  private fun scoSuena(am: AudioManager) = am.isBluetoothScoOn

  // Inicializa TTS (lazy + encolado si aún no está listo)
  private fun conTts(f: () -> Unit) {
    // Check and enqueue share one lock, so only the first caller creates the engine and later
    // callers just queue until init ends; work already queued means the engine is being created.
    synchronized(ttsPendientes) {
      if (tts != null && ttsListo) { f(); return }
      ttsPendientes.add(f)
      if (tts != null || ttsPendientes.size > 1) return
    }
    // With no context, queued work runs at once; each task sees no ready engine and resolves
    // false.
    val c = ctx ?: run { vaciarPendientes(); return }
    // Android may answer init inside the constructor, or on another thread before the engine is
    // assigned: whichever of the two comes second runs iniciado, with the engine and its result.
    var creado: TextToSpeech? = null
    var resultado: Int? = null
    val iniciado = { motor: TextToSpeech, estado: Int ->
      ttsListo = estado == TextToSpeech.SUCCESS
      if (ttsListo) {
        motor.language = Locale("es", "ES")
        // USAGE_VOICE_COMMUNICATION enruta por el canal de llamadas (SCO)
        motor.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        motor.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
          override fun onStart(id: String?) {}
          // remove() makes sure each promise is resolved only once, whichever callback arrives.
          override fun onDone(id: String?) { id?.let { hablando.remove(it)?.resolve(true) } }
          @Deprecated("Deprecated in Java")
          override fun onError(id: String?) { id?.let { hablando.remove(it)?.resolve(false) } }
          override fun onError(id: String?, errorCode: Int) { id?.let { hablando.remove(it)?.resolve(false) } }
          // An utterance flushed by the next hablar only gets onStop.
          override fun onStop(id: String?, interrupted: Boolean) { id?.let { hablando.remove(it)?.resolve(false) } }
        })
      }
      // The queue is drained on success and on failure alike; after a failed init every task
      // resolves false, and the engine is dropped so the next call starts a new one.
      if (!ttsListo) { tts?.shutdown(); tts = null }
      vaciarPendientes()
    }
    val nuevo = TextToSpeech(c) { estado ->
      synchronized(ttsPendientes) { resultado = estado; creado }?.let { iniciado(it, estado) }
    }
    synchronized(ttsPendientes) { creado = nuevo; tts = nuevo; resultado }?.let { iniciado(nuevo, it) }
  }

  private fun vaciarPendientes() {
    val lista: List<() -> Unit>
    // Copy and clear under the lock, then run outside it, so a task can call conTts without
    // holding the lock.
    synchronized(ttsPendientes) { lista = ttsPendientes.toList(); ttsPendientes.clear() }
    lista.forEach { it() }
  }

  override fun definition() = ModuleDefinition {
    Name("AudioGafas")

    // Nombre del dispositivo de comunicación BT; null si no hay gafas disponibles
    Function("nombre") { audio()?.let { am -> dispositivo(am)?.productName?.toString() } }

    // Activa el canal de comunicación BT; true si se pudo activar
    AsyncFunction("encender") {
      val am = audio() ?: return@AsyncFunction false
      val dev = dispositivo(am) ?: return@AsyncFunction false
      // Already routed to a BT device with SCO on: report success without changing the mode.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          am.communicationDevice?.type in tiposBt && scoSuena(am)) return@AsyncFunction true
      am.mode = AudioManager.MODE_IN_COMMUNICATION

      var activo = false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On Android 12+ the result rests on setCommunicationDevice alone, not on the poll.
        val ok = am.setCommunicationDevice(dev)
        if (ok) {
          var w = 0
          // Polls at most 30 × 100 ms = 3 s, then waits 300 ms more.
          while (!scoSuena(am) && w < 30) { Thread.sleep(100); w++ }
          Thread.sleep(300)
          activo = true
        }
      } else {
        @Suppress("DEPRECATION") run {
          am.startBluetoothSco()
          am.isBluetoothScoOn = true
          var w = 0
          while (!scoSuena(am) && w < 30) { Thread.sleep(100); w++ }
          Thread.sleep(300)
          activo = scoSuena(am)
        }
      }
      activo
    }

    // Estado actual del SCO
    Function("puesto") { audio()?.let { scoSuena(it) } ?: false }

    // Se habla por STREAM_VOICE_CALL (0)
    AsyncFunction("hablar") { texto: String, ritmo: Double, promise: Promise ->
      conTts {
        val engine = tts
        if (engine == null || !ttsListo) { promise.resolve(false); return@conTts }
        // Ids come from a counter that only grows, so they stay unique per module instance.
        val id = "ag-${++contador}"
        hablando[id] = promise
        engine.setSpeechRate(ritmo.toFloat())
        @Suppress("DEPRECATION")
        val bundle = Bundle().apply {
          putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL)
        }
        val ret = engine.speak(texto, TextToSpeech.QUEUE_FLUSH, bundle, id)
        // If speak() is rejected no callback follows, so the promise is resolved false here.
        if (ret != TextToSpeech.SUCCESS) hablando.remove(id)?.resolve(false)
      }
    }

    Function("pitido") {
      try {
        val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90)
        tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 150)
        // The 400 ms delay outlasts the 150 ms tone before release, off the calling thread.
        Thread { Thread.sleep(400); tone.release() }.start()
        true
      } catch (_: Throwable) { false }
    }

    Function("apagar") {
      val am = audio() ?: return@Function null
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.clearCommunicationDevice()
      } else {
        @Suppress("DEPRECATION") run {
          am.stopBluetoothSco()
          am.isBluetoothScoOn = false
        }
      }
      am.mode = AudioManager.MODE_NORMAL
    }

    OnDestroy {
      // Pending calls are resolved false so JS callers do not wait forever.
      hablando.values.forEach { it.resolve(false) }
      hablando.clear()
      tts?.shutdown(); tts = null; ttsListo = false
      // Calls still waiting for the engine to start resolve false too.
      vaciarPendientes()
    }
  }
}
