package exchange.waves.geetest_captcha_plugin

/** A passed captcha; version and result are filled in only when the back end validated it. */
data class GeeTestResult(
    val challenge: String?,
    val secCode: String?,
    val validate: String?,
    val version: String? = null,
    val result: String? = null,
) {
    fun toMap(): Map<String, String?> = mapOf(
        "challenge" to challenge,
        "secCode" to secCode,
        "validate" to validate,
        "version" to version,
        "result" to result,
    )
}
