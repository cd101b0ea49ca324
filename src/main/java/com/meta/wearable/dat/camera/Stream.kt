/*
 * Declares the camera stream contract: three observable flows plus start and a suspending photo
 * capture.
 */
package com.meta.wearable.dat.camera

import com.meta.wearable.dat.camera.types.CaptureError
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoFrame
import com.meta.wearable.dat.core.types.DatResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** The camera stream of a session: video frames, photos, state and errors. */
interface Stream {
  /**
   * Being a StateFlow, it always hands a new collector the current state first.
   */
  val state: StateFlow<StreamState>
  val errorStream: SharedFlow<StreamError>
  /**
   * This is a plain Flow of frames, so unlike state it holds no current value to read.
   */
  val videoStream: Flow<VideoFrame>

  /** Begins connecting; the outcome arrives through state and errorStream. */
  fun start(): DatResult<Unit, StreamError>

  /** Needs a STREAMING stream; one capture at a time. */
  suspend fun capturePhoto(): DatResult<PhotoData, CaptureError>
}
