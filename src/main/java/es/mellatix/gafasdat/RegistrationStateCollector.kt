/*
 * Sends each emitted registration state to module.aviso as "registro" plus the state's enum name.
 */
package es.mellatix.gafasdat

import com.meta.wearable.dat.core.types.RegistrationState
import kotlinx.coroutines.flow.FlowCollector

class RegistrationStateCollector(private val module: GafasDatModule) :
  FlowCollector<RegistrationState> {
  override suspend fun emit(s: RegistrationState) = module.aviso("registro", s.name)
}
