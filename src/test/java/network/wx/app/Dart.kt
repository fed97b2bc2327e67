package network.wx.app

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Plays Flutter's Dart side under Robolectric: calls channels and hears the calls native code makes. */
class Dart(private val messenger: BinaryMessenger) {
    val heard = mutableListOf<MethodCall>()

    fun listen(channel: String, onCall: (MethodCall) -> Unit = {}) {
        messenger.dartHandlers[channel] = { heard.add(it); onCall(it) }
    }

    /** Sends a call and runs the main looper until its reply comes or a captcha dialog waits. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.callFromDart(channel, method, arguments, reply)
        runMainLooperUntil { reply.done || captchaDialog() != null }
        return reply
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        send(channel, method, arguments).also { check(it.done) { "no reply to $method" } }
}

class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
    }

    override fun toString() = when {
        !done -> "pending"
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "$value"
    }
}

fun launchMainActivity(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val ActivityController<MainActivity>.dart get() = Dart(get().flutterEngine!!.dartExecutor.binaryMessenger)

/** The app stays in the background for [seconds], then comes back. */
fun ActivityController<MainActivity>.background(seconds: Long) {
    pause().stop()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    restart().resume()
}

/** Runs the main looper, letting background threads work, until [done] or ten seconds pass. */
fun runMainLooperUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(5)
    }
}

fun captchaDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && verifyButton(it) != null }

private fun verifyButton(dialog: Dialog): Button? = findButton(dialog.window?.decorView, "Verify")

private fun findButton(view: View?, text: String): Button? = when (view) {
    is Button -> view.takeIf { it.text == text }
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
    else -> null
}

/** The user's answer to the captcha dialog on screen: Verify, or closing it. */
fun answerCaptcha(pass: Boolean) {
    val dialog = checkNotNull(captchaDialog()) { "no captcha dialog is shown" }
    if (pass) verifyButton(dialog)!!.performClick() else dialog.cancel()
}
