/*
 * Sends each emitted session state to module.aviso as "sesion" plus the state's enum name.
 */
package es.mellatix.gafasdat

import com.meta.wearable.dat.core.session.DeviceSessionState
import kotlinx.coroutines.flow.FlowCollector

class SessionStateCollector(private val module: GafasDatModule) :
  FlowCollector<DeviceSessionState> {
  override suspend fun emit(s: DeviceSessionState) = module.aviso("sesion", s.name)
}
