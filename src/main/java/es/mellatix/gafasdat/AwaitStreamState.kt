package es.mellatix.gafasdat

import com.meta.wearable.dat.camera.Camera
import com.meta.wearable.dat.camera.types.StreamState
import kotlinx.coroutines.flow.first

// Espera al primer STREAMING del flujo de vídeo.
internal suspend fun awaitStreamState(camera: Camera): StreamState =
  camera.stream.state.first { s -> s == StreamState.STREAMING }
