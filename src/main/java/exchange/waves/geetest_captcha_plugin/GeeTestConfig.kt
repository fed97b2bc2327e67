/*
 * Turns the untyped argument map from the caller into typed captcha settings, and turns those
 * settings into a GT3ConfigBean for the SDK. The private constants are the map keys, and they
 * shadow the property names inside the companion.
 */
package exchange.waves.geetest_captcha_plugin

import com.geetest.sdk.GT3ConfigBean

internal data class GeeTestConfig(
    val api1: String,
    val api2: String?,
    val corners: Int,
    val lang: String,
    val timeout: Int,
    val webViewTimeout: Int,
    val debug: Boolean,
) {
    companion object {
        private const val api1 = "api1"
        private const val api2 = "api2"
        private const val corners = "corners"
        private const val lang = "lang"
        private const val timeout = "timeout"
        private const val webViewTimeout = "webviewTimeout"
        private const val debug = "debug"

        /**
         * Required keys use unchecked casts, so a missing or wrongly typed value throws. The api2
         * key uses a safe cast, so a missing or non-string value becomes null. Note that
         * webViewTimeout is read from the key "webviewTimeout".
         */
        fun fromArgs(args: Map<String, Any?>) = GeeTestConfig(
            api1 = args[api1] as String,
            api2 = args[api2] as? String,
            corners = args[corners] as Int,
            lang = args[lang] as String,
            timeout = args[timeout] as Int,
            webViewTimeout = args[webViewTimeout] as Int,
            debug = args[debug] as Boolean,
        )
    }

    /**
     * Every read builds a new bean. The api1Json and listener are not set here; the caller must
     * set them.
     */
    val configBean: GT3ConfigBean
        get() = GT3ConfigBean().apply {
            corners = this@GeeTestConfig.corners
            lang = this@GeeTestConfig.lang
            timeout = this@GeeTestConfig.timeout
            webviewTimeout = this@GeeTestConfig.webViewTimeout
        }
}
