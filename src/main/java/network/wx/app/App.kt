/*
 * Initializes Intercom with an app id and an Android API key as soon as the application process is
 * created, before any activity runs.
 */
package network.wx.app

import exchange.waves.flutter_intercom.initIntercom
import io.flutter.app.FlutterApplication

class App : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        val appId = "YOUR_INTERCOM_APP_ID"
        val apiKey = "YOUR_INTERCOM_ANDROID_API_KEY"
        this.initIntercom(appId, apiKey)
    }
}
