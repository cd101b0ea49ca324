package es.mellatix.gafasdat

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import kotlinx.coroutines.flow.first

// Espera a que la sesión esté arrancada (STARTED) o en pausa (PAUSED).
internal suspend fun awaitSessionState(session: DeviceSession): DeviceSessionState =
  session.state.first {
    // PAUSED also ends the wait; if the flow completes first, first throws.
    it == DeviceSessionState.STARTED || it == DeviceSessionState.PAUSED
  }
