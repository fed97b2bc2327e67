/*
 * Hosts the Flutter UI edge to edge and passes deep-link URIs from the launch intent and from
 * later intents to Dart over a method channel. The channel is created when the engine is
 * configured. Dart calls onReady once it can listen, and only then is the launching intent's data
 * sent, so a link that arrives before Dart is ready is not lost. Intents that arrive later through
 * onNewIntent are forwarded at once. Cleaning up the engine clears the channel, and after that any
 * sends are dropped.
 */
package network.wx.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.view.WindowCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {
    companion object {
        private const val DEEPLINK_CHANNEL_NAME = "network.wx.app/deeplink"
        private const val DEEPLINK_READY_METHOD = "onReady"
        private const val DEEPLINK_RECEIVED_METHOD = "onDeeplinkReceived"
    }

    private var deeplinkChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, removing the splash view right away skips its exit
            // animation.
            splashScreen.setOnExitAnimationListener { splashScreenView -> splashScreenView.remove() }
        }

        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        deeplinkChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEEPLINK_CHANNEL_NAME)
        deeplinkChannel?.setMethodCallHandler(::handleDeeplinkMethods)
    }

    private fun handleDeeplinkMethods(methodCall: MethodCall, result: MethodChannel.Result) {
        if (methodCall.method == DEEPLINK_READY_METHOD) {
            // The activity's current intent is read here, which by then may already be one that
            // onNewIntent has replaced.
            trySendDeeplink(intent)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        trySendDeeplink(intent)
    }

    private fun trySendDeeplink(intent: Intent?) {
        // Sends null when the intent or its data is missing, and does nothing while the channel is
        // null.
        deeplinkChannel?.invokeMethod(DEEPLINK_RECEIVED_METHOD, intent?.data?.toString())
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)
        deeplinkChannel?.setMethodCallHandler(null)
        deeplinkChannel = null
    }
}
