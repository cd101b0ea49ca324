/*
 * Sends each emitted video stream state to module.aviso as "camara" plus its enum name.
 */
package es.mellatix.gafasdat

import com.meta.wearable.dat.camera.types.StreamState
import kotlinx.coroutines.flow.FlowCollector

class StreamStateCollector(private val module: GafasDatModule) : FlowCollector<StreamState> {
  override suspend fun emit(s: StreamState) = module.aviso("camara", s.name)
}
