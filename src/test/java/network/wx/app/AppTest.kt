/*
 * Robolectric tests of the app as a whole. Each starts MainActivity with launchMainActivity and
 * plays Dart's part through the Dart helper. They check that Intercom is set up at start, that the
 * three plugins are registered and detached again, that deep links are delivered, and how
 * installed_app answers.
 */
package network.wx.app

import android.content.Intent
import android.net.Uri
import exchange.waves.flutter_intercom.FlutterIntercomPlugin
import exchange.waves.geetest_captcha_plugin.GeetestCaptchaPlugin
import exchange.waves.installed_app.InstalledAppPlugin
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val DEEPLINK = "network.wx.app/deeplink"

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStartInitialisesIntercomWithTheAppsIds() {
        // No channel call comes first, so these ids must be set by app start alone.
        assertEquals("YOUR_INTERCOM_APP_ID", Intercom.client().appId)
        assertEquals("YOUR_INTERCOM_ANDROID_API_KEY", Intercom.client().apiKey)
    }

    @Test
    fun mainScreenRegistersThePluginsAndClosingDetachesThem() {
        val controller = launchMainActivity()
        val plugins = controller.get().flutterEngine!!.plugins
        listOf(InstalledAppPlugin::class.java, FlutterIntercomPlugin::class.java, GeetestCaptchaPlugin::class.java)
            .forEach { assertTrue(it.simpleName, plugins.has(it)) }
        val dart = controller.dart
        assertTrue(dart.call(DEEPLINK, "onReady").done)
        assertEquals(true, dart.call("installed_app", "checkApp", mapOf("packageName" to "network.wx.app")).value)

        // Destroying without a configuration change removes every plugin from the engine. So each
        // channel, including flutter_intercom, which was never called, must answer notImplemented
        // rather than leave the call pending.
        controller.pause().stop().destroy()
        listOf(DEEPLINK to "onReady", "installed_app" to "checkApp", "flutter_intercom" to "hideIntercom")
            .forEach { (channel, method) -> assertTrue(channel, dart.call(channel, method, mapOf<String, Any>()).notImplemented) }
    }

    @Test
    fun deepLinksReachDartWhenItIsReadyAndOnEachNewIntent() {
        // The launch URI is held until Dart calls onReady. onReady itself replies null.
        val controller = launchMainActivity(Intent(Intent.ACTION_VIEW, Uri.parse("wx://app/launch")))
        val dart = controller.dart.apply { listen(DEEPLINK) }
        assertNull(dart.call(DEEPLINK, "onReady").value)
        // A new intent is delivered at once, so heard holds the launch link, then the new one,
        // each as onDeeplinkReceived.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wx://app/new")))
        assertEquals(listOf("wx://app/launch", "wx://app/new"), dart.heard.map { it.arguments })
        assertTrue(dart.heard.all { it.method == "onDeeplinkReceived" })
        assertTrue(dart.call(DEEPLINK, "onClose").notImplemented)

        // Without a data URI, onReady still sends one onDeeplinkReceived, with null as its
        // arguments.
        val plain = launchMainActivity().dart.apply { listen(DEEPLINK) }
        plain.call(DEEPLINK, "onReady")
        assertEquals(listOf(null), plain.heard.map { it.arguments })
    }

    @Test
    fun installedAppAnswersWhetherAPackageIsInstalled() {
        val dart = launchMainActivity().dart
        assertEquals(true, dart.call("installed_app", "checkApp", mapOf("packageName" to "network.wx.app")).value)
        assertEquals(false, dart.call("installed_app", "checkApp", mapOf("packageName" to "com.example.none")).value)
        // The error code is the exception's simple class name. A bare string instead of a map
        // gives ClassCastException. A map without packageName gives NullPointerException.
        assertEquals("ClassCastException", dart.call("installed_app", "checkApp", "network.wx.app").errorCode)
        assertEquals("NullPointerException", dart.call("installed_app", "checkApp", mapOf<String, Any>()).errorCode)
        assertTrue(dart.call("installed_app", "listApps").notImplemented)
    }
}
