/*
 * Models errors that coordinators report. An implementer only has to supply message: category then
 * defaults to DEVICE_ERROR and code to null. The Error function below sets all three and prints
 * them in toString.
 */
package com.meta.wearable.dat.camera.internal.events

/** An error reported by a coordinator: a category, a code and a text. */
internal interface Error {
  val message: String?
  val category: ErrorCategory
    get() = ErrorCategory.DEVICE_ERROR
  val code: Code?
    get() = null
  /**
   * A null message becomes an empty string, so msg is never null.
   */
  val msg: String
    get() = message ?: ""

  enum class ErrorCategory {
    DEVICE_ERROR,
    HEALTH,
    STREAM_START,
  }

  interface Code

  enum class LifecycleError : Code {
    DISCONNECTED_DEVICE,
    STREAM_STOPPED_BY_DEVICE,
  }

  enum class HealthError : Code {
    PEAK_POWER_LIMIT,
    BATTERY_LOW,
    THERMAL,
  }
}

internal fun Error(category: Error.ErrorCategory, code: Error.Code, msg: String): Error =
    object : Error {
      override val message: String = msg
      override val category = category
      override val code = code

      override fun toString() = "Error($category, $code, $msg)"
    }
