/*
 * Analytics form of an error: fromDatError fills type and code from the error itself, and
 * withInternalError returns a copy with a detail added.
 */
package com.meta.wearable.dat.core.internal.types

import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DatErrorImpl

/**
 * An error as analytics records it: [type] is the error's type (such as "DeviceSessionError"),
 * [code] the error itself, [internalError] any detail the SDK adds.
 */
data class DatErrorAnalytics(
    val type: String,
    val code: String,
    val internalError: String? = null,
) {
  fun withInternalError(internalError: String): DatErrorAnalytics =
      copy(internalError = internalError)

  companion object {
    @JvmStatic
    fun fromDatError(error: DatError): DatErrorAnalytics =
        DatErrorAnalytics(errorTypeOf(error), DatErrorImpl.nameOf(error))

    // An enum constant's type is its enum; a sealed error's case is filed under the class that
    // first declares the error type.
    private fun errorTypeOf(error: DatError): String {
      // declaringJavaClass names the enum even for a constant with its own body, whose runtime
      // class is anonymous.
      if (error is Enum<*>) return error.declaringJavaClass.simpleName
      var type: Class<*> = error.javaClass
      // Walks up superclasses while they still implement DatError. Example: a case Timeout of a
      // sealed class CaptureError that implements DatError gives CaptureError.
      while (type.superclass != null && DatError::class.java.isAssignableFrom(type.superclass)) {
        type = type.superclass
      }
      return type.simpleName
    }
  }
}
