// Stand-in for the part of Expo's runtime that hosts native modules: it creates the modules that
// expo-module.config.json registers for android (as Expo's autolinking does), calls their functions
// by name with the arguments a JS call gives, delivers the activity lifecycle calls, and collects
// every event the modules send.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONObject

class ModuleHost(config: File, val appContext: AppContext) {
  /** Each sent event as (module name, event name, body), in the order sent. */
  val events = mutableListOf<Triple<String, String, Map<String, Any?>?>>()

  private val definitions: Map<String, ModuleDefinitionData>

  init {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    definitions = (0 until names.length()).associate { index ->
      val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      module.eventSink = { event, body -> events += Triple(definition.name, event, body) }
      definition.name to definition
    }
  }

  fun call(module: String, function: String, vararg args: Any?): Any? {
    val body = definitions.getValue(module).functions[function]
      ?: throw NoSuchMethodException("$module.$function")
    return body(args.toList())
  }

  fun activityEntersForeground() = hook(ModuleDefinitionBuilder.ACTIVITY_FOREGROUND)

  fun activityEntersBackground() = hook(ModuleDefinitionBuilder.ACTIVITY_BACKGROUND)

  fun activityDestroys() = hook(ModuleDefinitionBuilder.ACTIVITY_DESTROYS)

  fun destroy() = hook(ModuleDefinitionBuilder.MODULE_DESTROY)

  private fun hook(name: String) = definitions.values.forEach { it.hooks[name]?.invoke() }
}
