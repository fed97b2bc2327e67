package io.flutter.plugins

import exchange.waves.flutter_intercom.FlutterIntercomPlugin
import exchange.waves.geetest_captcha_plugin.GeetestCaptchaPlugin
import exchange.waves.installed_app.InstalledAppPlugin
import io.flutter.embedding.engine.FlutterEngine

/** Registers the app's Flutter plugins with the engine, as Flutter's generated registrant does. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(InstalledAppPlugin())
        flutterEngine.plugins.add(FlutterIntercomPlugin())
        flutterEngine.plugins.add(GeetestCaptchaPlugin())
    }
}
