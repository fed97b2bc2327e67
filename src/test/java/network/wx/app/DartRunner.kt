package network.wx.app

import android.content.Intent
import android.net.Uri
import androidx.startup.InitializationProvider
import backend.CaptchaBackend
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command: starts the app under Robolectric and plays the Dart side from a file of calls
 * (see README). Its name matches no surefire pattern, so only -Dtest=DartRunner runs it.
 */
@RunWith(RobolectricTestRunner::class)
class DartRunner {
    @Test
    fun run() {
        val calls = File(checkNotNull(System.getProperty("calls")) { "give -Dcalls=<file>" })
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val launch = Intent(Intent.ACTION_MAIN).setData(System.getProperty("uri")?.let(Uri::parse))
        val controller = launchMainActivity(launch)
        val dart = controller.dart
        dart.listen("network.wx.app/deeplink") { println("<- ${it.method} ${it.arguments}") }
        val pending = mutableListOf<Pair<String, Reply>>()
        CaptchaBackend().use { backend ->
            for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                val words = line.replace("\$API1", backend.api1).replace("\$API2", backend.api2).split(" ", limit = 3)
                when (words[0]) {
                    "intent" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])))
                    "background" -> controller.background(words[1].toLong())
                    "rotate" -> controller.recreate()
                    "captcha" -> answerCaptcha(words[1] == "pass")
                    else -> pending += line to dart.send(words[0], words[1], words.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) })
                }
                runMainLooperUntil { pending.all { it.second.done } || captchaDialog() != null }
                pending.removeAll { (call, reply) -> reply.done.also { if (it) println("  $call -> $reply") } }
            }
        }
        controller.pause().stop().destroy()
    }

    /** JSON as Flutter's codec gives it to Kotlin: objects as Maps, arrays as Lists, whole numbers as Integers. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
