/*
 * Robolectric tests of the flutter_intercom channel. Each test calls the channel as Dart would,
 * then reads Intercom.client() to see what the plugin passed on. Argument errors are checked by
 * code and message, which come from PluginError's codes and its templates filled in order.
 */
package network.wx.app

import androidx.startup.InitializationProvider
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

private const val INTERCOM = "flutter_intercom"

@RunWith(RobolectricTestRunner::class)
class IntercomPluginTest {
    /**
     * A getter, so each read calls Intercom.client() again.
     */
    private val client get() = Intercom.client()

    @Test
    fun initIntercomSetsIntercomUpOrRefusesBadArguments() {
        val dart = launchMainActivity().dart
        assertNull(dart.call(INTERCOM, "initIntercom", mapOf("apiKey" to "key", "appId" to "app")).value)
        assertEquals("app" to "key", client.appId to client.apiKey)

        // Three keys where two are expected give code 1, with its template filled in: the count 2,
        // then the expected names joined by ", ".
        val tooMany = dart.call(INTERCOM, "initIntercom", mapOf("apiKey" to "k", "appId" to "a", "x" to "y"))
        assertEquals("1" to "Expected 2 arguments: apiKey, appId", tooMany.errorCode to tooMany.errorMessage)
        // The missing apiKey gives code 2 naming it. Neither refused call changes the appId set
        // above.
        val missing = dart.call(INTERCOM, "initIntercom", mapOf("appId" to "a"))
        assertEquals("2" to "Required arguments expected: apiKey", missing.errorCode to missing.errorMessage)
        assertEquals("app", client.appId)
    }

    @Test
    fun setFirebaseTokenHandsTheTokenToThePushClient() {
        val dart = launchMainActivity().dart
        dart.call(INTERCOM, "setFirebaseToken", mapOf("token" to "fcm-token"))
        assertEquals("fcm-token", client.pushToken)
        // An empty map has no token, so the reply is code 2.
        assertEquals("2", dart.call(INTERCOM, "setFirebaseToken", mapOf<String, Any>()).errorCode)
    }

    @Test
    fun openIntercomLogsTheAddressUserInWithItsAttributes() {
        val dart = launchMainActivity().dart
        val args = mapOf("address" to "0xabcd1234", "associateAddressUserUid" to "u1", "customAttrs" to mapOf("tier" to "gold"))
        // The user id is the uid, an underscore and the address's last four characters: u1 and
        // 0xabcd1234 give u1_1234.
        assertEquals("u1_1234", dart.call(INTERCOM, "openIntercom", args).value)
        assertEquals("u1_1234", client.userId)
        assertTrue(client.messengerShown)
        val attributes = client.attributes
        // Beside the given customAttrs, the plugin adds fixed attributes. version is expected as
        // 1.0.0(1), and appName as the package name.
        assertEquals(listOf("Android", "1.0.0(1)", "network.wx.app", "gold"), listOf("platform", "version", "appName", "tier").map(attributes::get))
        // These three are checked only for presence, and deviceId only for its android: prefix.
        assertTrue(attributes.keys.containsAll(listOf("device", "carrierName", "os")))
        assertTrue((attributes["deviceId"] as String).startsWith("android:"))

        val missing = dart.call(INTERCOM, "openIntercom", mapOf("address" to "0xabcd1234"))
        assertEquals("Required arguments expected: associateAddressUserUid", missing.errorMessage)
    }

    @Test
    fun openIntercomUnauthenticatedLogsInAnonymouslyWithAttributes() {
        val dart = launchMainActivity().dart
        // An anonymous login: the client is logged in and the messenger shown, but no userId is
        // set. customAttrs sit beside the platform attribute.
        assertNull(dart.call(INTERCOM, "openIntercomUnauthenticated", mapOf("customAttrs" to mapOf("from" to "login"))).value)
        assertTrue(client.loggedIn && client.messengerShown)
        assertNull(client.userId)
        assertEquals("Android" to "login", client.attributes["platform"] to client.attributes["from"])
    }

    @Test
    fun hideAndLogoutReachIntercom() {
        val dart = launchMainActivity().dart
        dart.call(INTERCOM, "openIntercomUnauthenticated", mapOf<String, Any>())
        dart.call(INTERCOM, "hideIntercom")
        assertFalse(client.messengerShown)
        dart.call(INTERCOM, "logoutIntercom")
        assertFalse(client.loggedIn)
        assertTrue(dart.call(INTERCOM, "showIntercom").notImplemented)
    }

    /** Both cases in one test: ProcessLifecycleOwner is one per JVM and keeps its state. */
    @Test
    fun theMessengerHidesAfterAMinuteInTheBackground() {
        // Runs androidx.startup's initializers, which set up ProcessLifecycleOwner, so going to
        // the background reaches process-lifecycle observers.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val controller = launchMainActivity()
        controller.dart.call(INTERCOM, "openIntercomUnauthenticated", mapOf<String, Any>())
        // The two stays are separate. After 30 seconds and a return, the messenger is still shown;
        // only the 61-second stay hides it.
        controller.background(30)
        assertTrue(client.messengerShown)
        controller.background(61)
        assertFalse(client.messengerShown)
    }
}
