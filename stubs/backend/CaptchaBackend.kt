// Stand-in for the captcha back end that api1 and api2 name, a server that can't be had here: an
// HTTP server on a free loopback port. api1 (GET /register, from an app that names itself in the
// X-App-Package header) issues a fresh random challenge; api2 (POST /validate, a form) answers
// "success" only for a challenge it issued, once, with the validate and seccode that GeeTest's
// service gives for it, else "fail".
package backend

import com.geetest.sdk.gt3Validate
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class CaptchaBackend : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    private val gt = newId()
    private val issued = ConcurrentHashMap.newKeySet<String>()
    private val gson = Gson()
    private val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

    val api1 = "$base/register"
    val api2 = "$base/validate"

    init {
        server.createContext("/register") { exchange ->
            if (exchange.requestHeaders.getFirst("X-App-Package").isNullOrEmpty()) {
                reply(exchange, 403, mapOf("error" to "unknown app"))
            } else {
                val challenge = newId()
                issued.add(challenge)
                reply(exchange, 200, mapOf("success" to 1, "challenge" to challenge, "gt" to gt, "new_captcha" to true))
            }
        }
        server.createContext("/validate") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }
                .associate { field -> field.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
            val challenge = form["geetest_challenge"].orEmpty()
            val validate = gt3Validate(challenge)
            val passed = issued.remove(challenge) && form["geetest_validate"] == validate &&
                form["geetest_seccode"] == "$validate|jordan"
            reply(exchange, 200, mapOf("version" to VERSION, "result" to if (passed) "success" else "fail"))
        }
        server.start()
    }

    private fun newId() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun reply(exchange: HttpExchange, status: Int, body: Map<String, Any>) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val VERSION = "captcha-backend 1.0"
    }
}
