// Stands for the Expo modules API (expo-modules-core): the ModuleDefinition DSL that lists a
// module's name, events, functions and lifecycle listeners.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).let {
      ModuleDefinitionData(
          it.name ?: javaClass.simpleName, it.functions, it.events, it.onActivityResult, it.onDestroy)
    }

/**
 * One function as JS sees it. [types] are the JS arguments' types; a trailing Promise parameter is
 * not one of them: the host passes its promise there, and the body settles it itself.
 */
class ModuleFunction(
    val types: List<KType>,
    val sync: Boolean,
    val takesPromise: Boolean,
    val body: suspend (Array<Any?>) -> Any?,
)

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, ModuleFunction>,
    val events: Set<String>,
    val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
    val onDestroy: (() -> Unit)?,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  internal var name: String? = null
  internal val functions = LinkedHashMap<String, ModuleFunction>()
  internal val events = LinkedHashSet<String>()
  internal var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  internal var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // The bodies without parameters are not generic, so that Kotlin picks them over the one-parameter
  // form for a lambda that names no parameter.
  fun Function(name: String, body: () -> Any?) = add(name, emptyList(), sync = true) { body() }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, emptyList(), sync = false) { body() }

  /**
   * This stub offers AsyncFunction bodies of zero, one and three parameters and a Function of
   * none; Expo also accepts the other parameter counts.
   */
  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
      add(name, listOf(typeOf<P0>()), sync = false) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
      name: String,
      crossinline body: (P0, P1, P2) -> R,
  ) =
      add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), sync = false) {
        body(it[0] as P0, it[1] as P1, it[2] as P2)
      }

  /** The start of `AsyncFunction("name") Coroutine { ... }`. */
  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  @PublishedApi
  internal fun add(name: String, types: List<KType>, sync: Boolean, body: suspend (Array<Any?>) -> Any?) {
    // As in Expo, a last parameter of type Promise makes the body settle the call itself.
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    functions[name] =
        ModuleFunction(if (takesPromise) types.dropLast(1) else types, sync, takesPromise, body)
  }
}
