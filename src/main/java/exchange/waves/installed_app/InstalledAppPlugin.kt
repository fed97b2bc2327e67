/*
 * Answers a Flutter method-channel query on whether a given Android package is installed on the
 * device. On attach, the plugin stores the application's PackageManager and registers itself as
 * the channel's handler, so attach must happen before any call arrives. Each call is routed by
 * method name to checkApp, which reads the package name from a map argument and replies true,
 * false or an error. Detach clears the handler.
 */
package exchange.waves.installed_app

import android.content.pm.PackageManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class InstalledAppPlugin: FlutterPlugin, MethodCallHandler {
    private companion object {
        const val CHANNEL_NAME = "installed_app"
        const val METHOD_NAME = "checkApp"
        const val PACKAGE_NAME = "packageName"
    }

    private lateinit var channel : MethodChannel
    private lateinit var packageManager: PackageManager

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        packageManager = flutterPluginBinding.applicationContext.packageManager
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == METHOD_NAME) {
            checkApp(call.arguments, result)
        } else {
            result.notImplemented()
        }
    }

    private fun checkApp(args: Any?, result: Result) {
        try {
            // If the arguments are not a map, or hold no string under this key, the cast throws
            // and the generic catch reports an error named after the exception class.
            val packageName = (args as Map<*, *>)[PACKAGE_NAME] as String
            val info = packageManager.getPackageInfo(packageName, 0)
            result.success(info != null)
        } catch (e: PackageManager.NameNotFoundException) {
            // package not found
            result.success(false)
        } catch (e: Exception) {
            result.error(e.javaClass.simpleName, e.localizedMessage, null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
