package es.mellatix.gafasdat

import com.meta.wearable.dat.core.session.DeviceSession

// Avisa de cada cambio de la sesión (PAUSED, etc.). Nunca termina.
internal suspend fun collectSessionState(session: DeviceSession, module: GafasDatModule): Nothing =
  session.state.collect(SessionStateCollector(module))
