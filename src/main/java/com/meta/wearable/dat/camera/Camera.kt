/*
 * Wraps the session's stream capability in a Camera and adds or removes it through the session's
 * capability registry, keyed by the Stream type.
 */
package com.meta.wearable.dat.camera

import com.meta.wearable.dat.camera.internal.StreamImpl
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.core.session.CapabilityFactory
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.DeviceSessionError

/** The glasses camera added to a session; its stream does the work. */
class Camera internal constructor(val stream: Stream) {
  /** Stops the stream and drops its links to the glasses; the capability stays on the session. */
  fun stop() {
    (stream as? StreamImpl)?.disconnectActiveDevice()
  }
}

private object StreamFactory : CapabilityFactory<StreamConfiguration, Stream> {
  /**
   * The untyped config is cast to StreamConfiguration, so any other config type fails with
   * ClassCastException.
   */
  override fun create(session: DeviceSession, config: Any): Stream =
      StreamImpl(session, config as StreamConfiguration)
}

/** Adds the camera capability to a started session. */
fun DeviceSession.addCamera(
    config: StreamConfiguration = StreamConfiguration()
): DatResult<Camera, DeviceSessionError> {
  // The factory is registered again on every call, before the capability is added, so a factory
  // for Stream is always in place first.
  registerCapabilityFactory(Stream::class, StreamFactory)
  // On success the new Stream is wrapped in a Camera. On failure the error passes through and
  // fold's second value is ignored.
  return addCapabilityByType(Stream::class, config)
      .fold({ DatResult.success(Camera(it)) }, { e, _ -> DatResult.failure(e) })
}

/** Closes the camera capability and removes it from the session. */
fun DeviceSession.removeCamera(): DatResult<Unit, DeviceSessionError> =
    removeCapabilityByType(Stream::class)
