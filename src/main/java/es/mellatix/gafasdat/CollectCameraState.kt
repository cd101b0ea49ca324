package es.mellatix.gafasdat

import com.meta.wearable.dat.camera.Camera

// Avisa de cada cambio de estado del vídeo. Nunca termina.
internal suspend fun collectCameraState(camera: Camera, module: GafasDatModule): Nothing =
  camera.stream.state.collect(StreamStateCollector(module))
