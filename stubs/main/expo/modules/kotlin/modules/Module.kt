// Stand-in for Expo's module DSL (served only as sources needing the whole React Native build):
// a module's definition holds its name, events, lifecycle blocks and async functions.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(name, body)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
    private set
  val events = mutableListOf<String>()
  var onCreate: (() -> Unit)? = null
    private set
  var onDestroy: (() -> Unit)? = null
    private set
  val functions = LinkedHashMap<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { args, promise -> promise.resolve(body(args[0] as P0)) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as P0, promise) }
  }
}
