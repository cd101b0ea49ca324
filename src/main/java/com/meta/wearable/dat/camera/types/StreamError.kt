/*
 * Converts the two internal error sources, coordinator Errors and DWA error codes, into the public
 * stream errors. Anything without its own value falls back to CRITICAL_STREAM_ERROR.
 */
package com.meta.wearable.dat.camera.types

import com.meta.wearable.dat.camera.internal.events.Error
import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.dwa.protos.ErrorCode

/** Errors published on Stream.errorStream. All but STREAM_ERROR stop the stream. */
enum class StreamError : DatError {
  CRITICAL_STREAM_ERROR,
  PERMISSIONS_DENIED,
  HINGE_CLOSED,
  THERMAL_HOT,
  PEAK_POWER_LIMIT,
  BATTERY_LOW,
  TIMEOUT,
  STREAM_ERROR;

  internal companion object {
    /** Health codes map to their own value; a failed start is a plain STREAM_ERROR. */
    fun fromCameraError(error: Error): StreamError =
        when (error.code) {
          Error.HealthError.PEAK_POWER_LIMIT -> PEAK_POWER_LIMIT
          Error.HealthError.BATTERY_LOW -> BATTERY_LOW
          Error.HealthError.THERMAL -> THERMAL_HOT
          else ->
              if (error.category == Error.ErrorCategory.STREAM_START) STREAM_ERROR
              else CRITICAL_STREAM_ERROR
        }

    fun fromDwaErrorCode(code: ErrorCode?): StreamError =
        when (code) {
          ErrorCode.ERROR_CODE_PERMISSION_DENIED -> PERMISSIONS_DENIED
          ErrorCode.ERROR_CODE_PEAK_POWER_BLOCKED -> PEAK_POWER_LIMIT
          ErrorCode.ERROR_CODE_THERMAL_TOO_HOT -> THERMAL_HOT
          ErrorCode.ERROR_CODE_BATTERY_TOO_LOW -> BATTERY_LOW
          else -> CRITICAL_STREAM_ERROR
        }

    /** Stream error events carry the DWA error codes. */
    fun fromStreamErrorCode(code: ErrorCode): StreamError = fromDwaErrorCode(code)
  }
}
