/*
 * Wraps Wearables.openFirmwareUpdate on the held activity as a Runnable, callable wherever one is
 * expected.
 */
package es.mellatix.gafasdat

import android.app.Activity
import com.meta.wearable.dat.core.Wearables

class FirmwareUpdateRunnable(private val actividad: Activity) : Runnable {
  override fun run() { Wearables.openFirmwareUpdate(actividad) }
}
