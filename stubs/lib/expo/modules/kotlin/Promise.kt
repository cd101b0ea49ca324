// Stands for the Expo modules API (expo-modules-core): the promise an async function settles.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

/**
 * Unlike Expo's Promise, this stub has no reject(code, message, cause) and no argumentless
 * resolve().
 */
interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
