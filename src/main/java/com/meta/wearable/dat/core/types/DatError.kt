/*
 * A common error marker, plus its exception and text. DatException builds its message through
 * describe when it is created, so a context set later does not change the messages of existing
 * exceptions.
 */
package com.meta.wearable.dat.core.types

import android.content.Context

/**
 * The type shared by the SDK's error types, so that results, exceptions and analytics take any of
 * them.
 */
interface DatError

/** The exception a failed [DatResult] holds: its [error] and the [cause] it was given. */
class DatException(val error: DatError, cause: Throwable? = null) :
    RuntimeException(DatErrorImpl.describe(error), cause)

/**
 * Turns errors into readable text. With an app context set, an app string resource named
 * `dat_error_<error name in lower case>` replaces the built-in text, so hosts can word or translate
 * the messages.
 */
object DatErrorImpl {
  /**
   * Volatile, so a context set on one thread is seen by describe on others; null means built-in
   * text only.
   */
  @Volatile private var appContext: Context? = null

  @JvmStatic
  fun setAppContext(context: Context?) {
    appContext = context
  }

  /** The error's name: an enum's constant name, otherwise its class name. */
  @JvmStatic
  fun nameOf(error: DatError): String = (error as? Enum<*>)?.name ?: error.javaClass.simpleName

  @JvmStatic
  fun describe(error: DatError): String {
    val name = nameOf(error)
    appContext?.let { context ->
      val id =
          context.resources.getIdentifier(
              "dat_error_${name.lowercase()}", "string", context.packageName)
      // getIdentifier gives 0 when no such resource exists; NO_ELIGIBLE_DEVICE looks up
      // dat_error_no_eligible_device.
      if (id != 0) return context.getString(id)
    }
    // "NO_ELIGIBLE_DEVICE" reads "No eligible device"; "CaptureFailed" reads "Capture failed".
    val words =
        name.replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ').lowercase().trim()
    // Only the first letter is raised.
    return words.replaceFirstChar { it.uppercase() }
  }
}
