// Stand-in for Flutter's engine (FlutterEngine, its DartExecutor and plugin registry), which no
// registry serves. It runs no Dart: the messenger is where Dart-side calls come in and go out.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor.binaryMessenger)
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class PluginRegistry(private val applicationContext: Context, private val messenger: BinaryMessenger) {
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /** As in Flutter, a second plugin of a class already added is ignored. */
    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) return
        plugins.add(plugin)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext, messenger))
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun has(pluginClass: Class<out FlutterPlugin>) = plugins.any { it.javaClass == pluginClass }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        activityAware().forEach { it.onAttachedToActivity(binding) }
    }

    fun reattachToActivityForConfigChanges(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        activityAware().forEach { it.onReattachedToActivityForConfigChanges(binding) }
    }

    fun detachFromActivityForConfigChanges() {
        activityBinding = null
        activityAware().forEach { it.onDetachedFromActivityForConfigChanges() }
    }

    /**
     * Flutter only logs an error when no activity is attached. This stub calls
     * onDetachedFromActivity on every ActivityAware plugin even then.
     */
    fun detachFromActivity() {
        activityBinding = null
        activityAware().forEach { it.onDetachedFromActivity() }
    }

    fun removeAll() {
        val binding = FlutterPlugin.FlutterPluginBinding(applicationContext, messenger)
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }

    private fun activityAware() = plugins.filterIsInstance<ActivityAware>()
}
