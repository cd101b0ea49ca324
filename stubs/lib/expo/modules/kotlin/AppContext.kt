// Stands for the Expo modules API (expo-modules-core): the app context a module reads (reactContext,
// activityProvider) and the part of the Expo runtime that hosts modules: it registers them, finds a
// function by name, converts the JS arguments to the parameter types, runs async bodies on a queue
// of its own, settles promises and passes on events, activity results and destroy.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

interface ActivityProvider {
  val currentActivity: Activity?
}

class AppContext(
    val reactContext: Context?,
    val activityProvider: ActivityProvider?,
    private val onEvent: (module: String, event: String, body: Map<String, Any?>?) -> Unit,
) {
  private val modules = LinkedHashMap<String, Module>()

  // Expo runs async functions on one background thread of its own, never on the JS thread.
  private val queue =
      Executors.newSingleThreadExecutor { r ->
        Thread(r, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true }
      }
  val modulesQueue = CoroutineScope(SupervisorJob() + queue.asCoroutineDispatcher())

  /** Registers a module under the name its definition gives, and returns that name. */
  fun register(module: Module): String {
    module.registeredIn = this
    val d = module.definition()
    module.data = d
    modules[d.name] = module
    return d.name
  }

  internal fun emit(module: String, event: String, body: Map<String, Any?>?) =
      onEvent(module, event, body)

  /**
   * Calls [function] of [module] with JS values: a Function runs on the caller's thread, an
   * AsyncFunction on the modules' queue. Either way the outcome reaches [promise].
   */
  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val f = modules[module]?.data?.functions?.get(function)
    if (f == null) {
      promise.reject(CodedException("ERR_FUNCTION_NOT_FOUND", "No function $module.$function", null))
      return
    }
    val values: Array<Any?>
    try {
      // The argument count must match exactly here, whereas Expo lets trailing nullable arguments
      // be left out and passes null for them.
      if (args.size != f.types.size)
        throw CodedException(
            "ERR_INVALID_ARGS_NUMBER",
            "$module.$function takes ${f.types.size} arguments, got ${args.size}",
            null)
      values = args.zip(f.types) { v, t -> convert(v, t) }.toMutableList<Any?>()
          .apply { if (f.takesPromise) add(promise) }.toTypedArray()
    } catch (e: CodedException) {
      promise.reject(e)
      return
    }
    val done = { r: Result<Any?> ->
      r.onSuccess { if (!f.takesPromise) promise.resolve(it.takeUnless { it == Unit }) }
          .onFailure {
            promise.reject(it as? CodedException ?: CodedException("ERR_UNEXPECTED", it.toString(), it))
          }
      Unit
    }
    // Here even a Function's result goes to the promise, whereas in Expo a Function called from JS
    // returns its value directly.
    if (f.sync) {
      // A Function body never suspends, so it runs to its end right here.
      suspend { f.body(values) }.startCoroutine(Continuation(EmptyCoroutineContext, done))
    } else {
      modulesQueue.launch { done(runCatching { f.body(values) }) }
    }
  }

  /** What the host Activity's onActivityResult passes on to every module. */
  fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) =
      modules.values.forEach { it.data?.onActivityResult?.invoke(activity, payload) }

  /** The app goes away: every module's OnDestroy runs, then the queue stops. */
  fun destroy() {
    modules.values.forEach { it.data?.onDestroy?.invoke() }
    modulesQueue.cancel()
    queue.shutdown()
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null && type.isMarkedNullable) return null
    // JS numbers arrive as Double; Expo narrows them to the parameter's number type.
    val c = type.classifier as? KClass<*>
    return when (c) {
      Double::class -> (value as? Number)?.toDouble()
      Float::class -> (value as? Number)?.toFloat()
      Int::class -> (value as? Number)?.toInt()
      Long::class -> (value as? Number)?.toLong()
      else -> value?.takeIf { c == null || c.javaObjectType.isInstance(it) }
    } ?: throw CodedException("ERR_ARGUMENT_CAST", "Argument $value cannot be cast to $type", null)
  }
}
