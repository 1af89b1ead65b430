// Stand-in for React Native's Android host (its runtime is native code for Android devices and
// cannot load on the JVM), with only the members the app calls. The ReactHost creates the app's
// Expo modules when its first surface starts, and lets a caller play the JS side: call a module
// function by name and receive the module's events.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import org.json.JSONObject

interface ReactApplication {
  val reactHost: ReactHost
}

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}

/** The module classes that autolinking finds in each expo-module.config.json on the class path. */
class PackageList(private val application: Application) {
  val packages: ArrayList<Class<*>>
    get() = ArrayList<Class<*>>().apply {
      // A class loader may list the same file twice, through its parent and itself.
      for (url in application.classLoader.getResources("expo-module.config.json").toList().distinct()) {
        val modules = JSONObject(url.readText()).optJSONObject("android")?.optJSONArray("modules") ?: continue
        for (i in 0 until modules.length()) add(Class.forName(modules.getString(i)))
      }
    }
}

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.start(mainComponentName)
  }
}

class ReactHost(private val context: Context, private val packages: List<Class<*>>) {
  var componentName: String? = null
    private set
  private val modules = LinkedHashMap<String, ModuleDefinitionBuilder>()

  /** Receives each module event as the JS side does: module name, event name, body. */
  @Volatile var onEvent: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> }

  fun start(componentName: String?) {
    check(ReactNativeApplicationEntryPoint.loaded) { "React Native is not loaded" }
    if (this.componentName != null) return
    this.componentName = componentName
    for (cls in packages) {
      val module = cls.getDeclaredConstructor().newInstance() as Module
      lateinit var definition: ModuleDefinitionBuilder
      module.appContext = AppContext(context) { name, body -> onEvent(definition.name, name, body) }
      definition = module.definition()
      modules[definition.name] = definition
      definition.onCreate?.invoke()
    }
  }

  fun module(name: String): ModuleDefinitionBuilder? = modules[name]

  /** Calls a module function as JS does; the returned promise holds its result or error. */
  fun call(module: String, function: String, vararg args: Any?): Promise {
    val body = modules[module]?.functions?.get(function)
      ?: throw IllegalArgumentException("No function $module.$function")
    val promise = Promise()
    try {
      body(args.toList(), promise)
    } catch (e: Exception) {
      promise.reject(e)
    }
    return promise
  }
}
