// Stands for the Expo modules API (expo-modules-core): the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  // Set by AppContext.register, as Expo sets it before the module's definition is read.
  internal var registeredIn: AppContext? = null
  internal var data: ModuleDefinitionData? = null

  val appContext: AppContext
    get() = registeredIn ?: throw IllegalStateException("The module is not registered yet")

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to JS; like Expo, only events named in Events(...) are accepted. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    val d = data ?: throw IllegalStateException("The module is not registered yet")
    require(name in d.events) { "Unsupported event: $name" }
    appContext.emit(d.name, name, body)
  }
}
