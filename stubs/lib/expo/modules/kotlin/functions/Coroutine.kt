// Stands for the Expo modules API (expo-modules-core): `AsyncFunction("name") Coroutine { ... }`,
// an async function whose body is a suspend block run on the modules' queue.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AsyncFunctionBuilder(
    @PublishedApi internal val builder: ModuleDefinitionBuilder,
    @PublishedApi internal val name: String,
)

/**
 * Only a parameterless body here; Expo's Coroutine also accepts bodies taking the JS arguments.
 */
infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) {
  builder.add(name, emptyList(), sync = false) { body() }
}
