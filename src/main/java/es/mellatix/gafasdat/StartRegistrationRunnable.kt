package es.mellatix.gafasdat

import android.app.Activity
import com.meta.wearable.dat.core.Wearables

// Empieza el registro de las gafas desde la actividad dada.
class StartRegistrationRunnable(private val actividad: Activity) : Runnable {
  /**
   * Keeps the Activity until run, so post it only while the Activity lives.
   */
  override fun run() = Wearables.startRegistration(actividad)
}
