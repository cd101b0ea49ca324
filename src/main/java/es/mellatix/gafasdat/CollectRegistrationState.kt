package es.mellatix.gafasdat

import com.meta.wearable.dat.core.Wearables

// Avisa de cada cambio de registro. Nunca termina.
internal suspend fun collectRegistrationState(module: GafasDatModule) {
  // Holds the calling coroutine until it is cancelled; give it its own job.
  Wearables.registrationState.collect(RegistrationStateCollector(module))
}
