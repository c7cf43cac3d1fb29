// Stand-in for Expo's module runtime (expo-modules-core), which loads these modules inside a React
// Native app and cannot be had here. Only what the two modules call: Module with appContext and
// sendEvent, and ModuleDefinition with the builder calls they use. Functions are kept by name and
// called with the arguments that a JS call gives; AsyncFunction runs at once and returns its result.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  internal var eventSink: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  fun sendEvent(name: String, body: Map<String, Any?>?) = eventSink(name, body)

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val hooks: Map<String, () -> Unit>,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val hooks = mutableMapOf<String, () -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0> Function(name: String, body: (P0) -> Any?) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <P0, P1> Function(name: String, body: (P0, P1) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) = Function(name, body)

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) = Function(name, body)

  fun <P0, P1, P2, P3, P4> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> Any?) {
    functions[name] = { args ->
      body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4)
    }
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    hooks[ACTIVITY_FOREGROUND] = body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    hooks[ACTIVITY_BACKGROUND] = body
  }

  fun OnActivityDestroys(body: () -> Unit) {
    hooks[ACTIVITY_DESTROYS] = body
  }

  fun OnDestroy(body: () -> Unit) {
    hooks[MODULE_DESTROY] = body
  }

  internal fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap(), hooks.toMap())

  companion object {
    const val ACTIVITY_FOREGROUND = "OnActivityEntersForeground"
    const val ACTIVITY_BACKGROUND = "OnActivityEntersBackground"
    const val ACTIVITY_DESTROYS = "OnActivityDestroys"
    const val MODULE_DESTROY = "OnDestroy"
  }
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
