/*
 * Exposes the GeeTest captcha to Flutter over one method channel. A showCaptchaDialog call runs in
 * a background coroutine through GeeTestHelper, and its result or error is sent back on the main
 * thread before the helper is dismissed. The helper is built when the engine attaches, so engine
 * attachment must come before the activity callbacks that use it. Activity attach, reattach and
 * detach are forwarded to the helper, and any other method name is answered as not implemented.
 */
package exchange.waves.geetest_captcha_plugin

import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GeetestCaptchaPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    companion object {
        private const val GEE_TEST_CHANNEL_NAME = "geetest_captcha_plugin"
        private const val METHOD_NAME_SHOW_CAPTCHA_DIALOG = "showCaptchaDialog"
        val LOG_TAG: String = GeetestCaptchaPlugin::class.java.simpleName
    }

    private lateinit var channel: MethodChannel
    private lateinit var helper: GeeTestHelper
    private val gson = Gson()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        val packageInfo = flutterPluginBinding.applicationContext
            .packageManager.getPackageInfo(flutterPluginBinding.applicationContext.packageName, 0)

        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            GEE_TEST_CHANNEL_NAME
        )
        channel.setMethodCallHandler(this)

        // The package info read above is handed to the helper together with the shared Gson
        // instance.
        helper = GeeTestHelper(packageInfo, gson)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            METHOD_NAME_SHOW_CAPTCHA_DIALOG -> {
                // Arguments must arrive as a map, and the reply is sent later from the coroutine,
                // not from this call.
                showCaptchaDialog(call.arguments as Map<String, Any>, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun showCaptchaDialog(args: Map<String, Any>, callback: Result) {
        // GlobalScope ties the work to no lifecycle, so the coroutine is not cancelled when the
        // plugin detaches.
        GlobalScope.launch {
            try {
                val result = helper.showCaptcha(args)
                sendSuccess(result, callback)
            } catch (e: Exception) {
                // Any exception from the helper is turned into a code and a message for the
                // Flutter side.
                val geeTestException = GeeTestException.fromException(e)
                sendFailure(geeTestException, callback)
            }
        }
    }

    private suspend fun sendSuccess(geeTestResult: GeeTestResult?, callback: Result) {
        // Flutter requires replies on the platform thread, hence the switch to Main; a null result
        // is sent to Flutter as null.
        withContext(Dispatchers.Main) {
            callback.success(geeTestResult?.toMap())

            helper.dismiss()
        }
    }

    private suspend fun sendFailure(geeTestException: GeeTestException, callback: Result) {
        withContext(Dispatchers.Main) {
            callback.error(geeTestException.code, geeTestException.message, null)

            helper.dismiss()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        helper.attach(binding.activity)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        helper.reattach(binding.activity)
    }

    /**
     * A config change keeps the helper's SDK instance, so a running captcha flow still answers;
     * reattach then refreshes its layout for the new Activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromActivity() {
        helper.detach()
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
