/*
 * Small value types shared by the streaming code: link states, a power-limit event and frame
 * timing.
 */
package com.meta.wearable.dat.camera.internal

/** Link states of the streaming service, as the lifecycle listener reports them. */
internal object DwL2CAPStreamingService {
  enum class State {
    CONNECTED,
    DISCONNECTED,
    DISABLED,
  }
}

/** The glasses limited peak power; reported as an error of the stream. */
internal data class PeakPowerLimitEvent(val limited: Boolean = true)

/** When a frame was captured and when it arrived, in microseconds. */
internal data class VideoFrameTimingInfo(val presentationTimeUs: Long, val arrivalTimeUs: Long)
