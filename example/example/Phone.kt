/*
 * Plays the device's part under Robolectric. connectHeadset and disconnectHeadset change the
 * available communication devices and keep the one connected headset in a field. tick, called by
 * ExpoHost on every pass of its wait loop, sets Bluetooth SCO to match the current communication
 * device. It then lets answerTts give the newest TextToSpeech its init result once 50 ms have
 * passed, and runs the main looper. ttsWorks decides whether that init result is SUCCESS or ERROR.
 */
package example

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * The phone's part where Android would act on its own: a Bluetooth headset that connects and
 * disconnects, SCO audio that follows the communication device, and the speech engine that starts
 * and finishes utterances. It acts on Robolectric's AudioManager and TextToSpeech shadows.
 */
class Phone(app: Application) {
  private val audio = app.getSystemService(AudioManager::class.java)!!
  /**
   * The headset now connected; null means none.
   */
  private var headset: AudioDeviceInfo? = null

  /** Whether the speech engine starts; when false its init reports ERROR. */
  var ttsWorks = true
  /**
   * The newest engine seen, the time it was first seen and the last one answered, so each engine
   * is answered once and only after its delay.
   */
  private var ttsSeen: TextToSpeech? = null
  private var ttsSeenAt = 0L
  private var ttsAnswered: TextToSpeech? = null

  /** A Bluetooth SCO headset connects and becomes a communication device. */
  fun connectHeadset(name: String) {
    // A new headset replaces the old one, dropping any route to it.
    disconnectHeadset()
    val d = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
    // The builder has no product name: it is the name of the device's port.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(d, "mPort"), "mName", name)
    headset = d
    // The new headset becomes the only available communication device.
    shadowOf(audio).setAvailableCommunicationDevices(listOf(d))
  }

  fun disconnectHeadset() {
    // Does nothing when no headset is connected.
    val d = headset ?: return
    headset = null
    shadowOf(audio).setAvailableCommunicationDevices(emptyList())
    // Android drops the route to a device that goes away.
    if (audio.communicationDevice == d) audio.clearCommunicationDevice()
  }

  /**
   * Gives the newest speech engine its init result, as Android does once the engine's service is
   * bound: some time after it was created, on the main thread. Returns whether it answered now.
   */
  fun answerTts(delayMs: Long = 50): Boolean {
    // Only the newest instance is considered; an older engine that was never answered stays
    // unanswered.
    val t = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return false
    if (t === ttsAnswered) return false
    if (t !== ttsSeen) {
      ttsSeen = t
      ttsSeenAt = System.currentTimeMillis()
    }
    // Example: an engine first seen at 1000 ms is not answered at a tick at 1030 ms (30 < 50), but
    // is at 1060 ms.
    if (System.currentTimeMillis() - ttsSeenAt < delayMs) return false
    ttsAnswered = t
    // ttsWorks is read at answer time, so `tts fail` given before the delay has passed still takes
    // effect.
    shadowOf(t).onInitListener.onInit(if (ttsWorks) TextToSpeech.SUCCESS else TextToSpeech.ERROR)
    return true
  }

  /** One turn of the phone, on the main thread: SCO routing, the engine, the main looper. */
  @Suppress("DEPRECATION")
  fun tick() {
    // SCO is on exactly when the communication device is a SCO device, so it follows both setting
    // and clearing the route.
    audio.isBluetoothScoOn = audio.communicationDevice?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
    answerTts()
    // Runs what was posted to the main thread: speech progress callbacks among others.
    shadowOf(Looper.getMainLooper()).idle()
  }
}
