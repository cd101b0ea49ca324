// Stands for the Expo modules API (expo-modules-core): the error a function rejects with.
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) :
    Exception(message, cause) {
  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)

  // Expo names a code after the class when none is given: CodedException -> ERR_CODED.
  val code: String =
      code
          ?: "ERR_" +
              javaClass.simpleName
                  .removeSuffix("Exception")
                  .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
                  .uppercase()
}
