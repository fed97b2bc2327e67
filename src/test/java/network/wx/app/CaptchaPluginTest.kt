/*
 * Robolectric tests of the captcha channel against CaptchaBackend, a local HTTP server whose api1
 * and api2 URLs go in as arguments. Each test sends showCaptchaDialog, answers the dialog with
 * answerCaptcha and reads the reply.
 */
package network.wx.app

import backend.CaptchaBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val CAPTCHA = "geetest_captcha_plugin"

@RunWith(RobolectricTestRunner::class)
class CaptchaPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server port and
     * activity.
     */
    private val backend = CaptchaBackend()
    private val controller = launchMainActivity()

    @After
    fun stopBackend() = backend.close()

    /**
     * filterValues drops api2 when it is null, so the plugin gets no api2 key at all rather than a
     * null value.
     */
    private fun args(api1: String = backend.api1, api2: String? = backend.api2) = mapOf(
        "api1" to api1, "api2" to api2, "corners" to 8, "lang" to "en", "timeout" to 10000, "webviewTimeout" to 10000, "debug" to false,
    ).filterValues { it != null }

    /** Shows the captcha, answers it and waits for the reply. */
    private fun solve(args: Map<String, Any?>, pass: Boolean = true): Reply {
        // send returns once the dialog is up, before any reply. The looper then runs on until the
        // validation round trip ends.
        val reply = controller.dart.send(CAPTCHA, "showCaptchaDialog", args)
        answerCaptcha(pass)
        runMainLooperUntil { reply.done }
        return reply
    }

    @Test
    fun aPassedCaptchaIsValidatedByTheBackEndWhenApi2IsGiven() {
        val validated = solve(args()).value as Map<*, *>
        // result and version come from the back end's /validate answer. "success" means it knew
        // the challenge and the validate and seccode that the stub SDK computed for it.
        assertEquals("success" to CaptchaBackend.VERSION, validated["result"] to validated["version"])
        assertTrue(listOf("challenge", "secCode", "validate").all { validated[it] is String })

        // Without api2, the reply keeps the SDK's values but has no result or version.
        val unvalidated = solve(args(api2 = null)).value as Map<*, *>
        assertNotNull(unvalidated["validate"])
        assertNull(unvalidated["result"])
        assertNull(unvalidated["version"])
    }

    @Test
    fun closingTheCaptchaRepliesNull() {
        val reply = solve(args(), pass = false)
        assertTrue(reply.done)
        assertNull(reply.value)
    }

    @Test
    fun failuresReplyWithTheExceptionsCode() {
        val dart = controller.dart
        // api2's answer holds no gt or challenge, so the stub SDK fails with its registration code
        // 201.
        assertEquals("201", dart.call(CAPTCHA, "showCaptchaDialog", args(api1 = backend.api2)).errorCode)
        // Nothing is expected to listen on port 1, so the connection fails. The code is the
        // exception's simple class name, as GeeTestException.fromException builds it.
        assertEquals("ConnectException", dart.call(CAPTCHA, "showCaptchaDialog", args(api1 = "http://localhost:1/")).errorCode)
        assertEquals("NullPointerException", dart.call(CAPTCHA, "showCaptchaDialog", args() - "corners").errorCode)
        assertTrue(dart.call(CAPTCHA, "verify").notImplemented)
    }

    @Test
    fun theCaptchaStillPassesAfterARotation() {
        val engine = controller.get().flutterEngine
        // recreate is a configuration change, so the new activity must get the same engine, with
        // its plugins reattached.
        controller.recreate()
        assertSame(engine, controller.get().flutterEngine)
        assertEquals("success", (solve(args()).value as Map<*, *>)["result"])

        // This time the dialog is already on screen when the activity is recreated. The reply sent
        // before the rotation must still end in success.
        val shownBefore = controller.dart.send(CAPTCHA, "showCaptchaDialog", args())
        runMainLooperUntil { captchaDialog() != null }
        controller.recreate()
        answerCaptcha(pass = true)
        runMainLooperUntil { shownBefore.done }
        assertEquals("success", (shownBefore.value as Map<*, *>)["result"])
    }
}
