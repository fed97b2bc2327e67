/*
 * Runs a full captcha round trip. The code registers at api1 on the IO dispatcher, then runs the
 * SDK flow on the main thread, suspended until the listener resumes, and validates the answer at
 * api2 only when one is given. A GeeTestUtils bound to the current Activity holds the UI state;
 * attach, reattach, dismiss and detach manage it. showCaptcha needs attach or reattach first.
 */
package exchange.waves.geetest_captcha_plugin

import android.app.Activity
import android.content.pm.PackageInfo

import com.google.gson.Gson

import exchange.waves.geetest_captcha_plugin.network.GeeTestService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

internal class GeeTestHelper(
    private val packageInfo: PackageInfo,
    private val gson: Gson,
) {
    private var geeTestUtils: GeeTestUtils? = null
    /**
     * The service is created on the first register or validate call, not when the helper is
     * constructed.
     */
    private val geeTestService: GeeTestService by lazy { createGeeTestService() }

    fun attach(activity: Activity) {
        this.geeTestUtils = GeeTestUtils(activity)
    }

    suspend fun showCaptcha(args: Map<String, Any?>) = withContext(Dispatchers.Main) {
        // This throws IllegalArgumentException if the helper was never attached, or if detach was
        // called after it.
        val geeTestUtils = requireNotNull(geeTestUtils)
        val geeTestConfig = GeeTestConfig.fromArgs(args)
        val registrationJson = getRegistrationJson(geeTestConfig)
        val registrationResult = startCaptchaFlow(geeTestConfig, geeTestUtils, registrationJson)
        handleRegistrationResult(geeTestConfig, registrationResult)
    }

    private suspend fun getRegistrationJson(geeTestConfig: GeeTestConfig) = withContext(Dispatchers.IO) {
        val response = geeTestService.register(geeTestConfig.api1, getWavesHeaders(packageInfo))
        // The response is turned back into JSON text and parsed into a JSONObject, because
        // api1Json takes a JSONObject.
        JSONObject(gson.toJson(response))
    }

    /**
     * The caller suspends until CoroutineGeeTestListener resumes the continuation: with a result,
     * with null on close, or with an exception. This runs on Main because showCaptcha switched to
     * it.
     */
    private suspend fun startCaptchaFlow(
        config: GeeTestConfig,
        utils: GeeTestUtils,
        json: JSONObject,
    ) = suspendCancellableCoroutine<GeeTestResult?> { continuation ->
        val gt3ConfigBean = config.configBean.apply {
            api1Json = json
            listener = CoroutineGeeTestListener(continuation, utils, gson, config.debug)
        }

        // init receives the bean that carries the registration JSON and the listener, and it is
        // called before startFlow.
        utils.init(gt3ConfigBean)
        utils.startFlow()
    }

    private suspend fun handleRegistrationResult(
        geeTestConfig: GeeTestConfig,
        registrationResult: GeeTestResult?,
    ): GeeTestResult? {
        // null means the user closed the captcha, so validation is skipped.
        if (registrationResult == null) return null
        // With no api2, the caller gets the unvalidated challenge, seccode and validate.
        if (geeTestConfig.api2 == null) return registrationResult
        return validateResult(geeTestConfig.api2, registrationResult)
    }

    private suspend fun validateResult(api2: String, registrationResult: GeeTestResult) = withContext(Dispatchers.IO) {
        val validateResponse = geeTestService.validate(
            url = api2,
            geeTestChallenge = registrationResult.challenge,
            geeTestSeccode = registrationResult.secCode,
            geeTestValidate = registrationResult.validate,
        )

        // The copy keeps the three captcha fields and adds the version and result from the
        // validation response.
        registrationResult.copy(
            version = validateResponse.version,
            result = validateResponse.result,
        )
    }

    fun reattach(activity: Activity) {
        // Unlike attach, this keeps an existing GeeTestUtils and creates one only when there is
        // none.
        if (geeTestUtils == null) geeTestUtils = GeeTestUtils(activity)
        geeTestUtils?.changeDialogLayout()
    }

    fun dismiss() {
        geeTestUtils?.dismissLoadingDialog()
        geeTestUtils?.dismissGeeTestDialog()
    }

    /**
     * After destroy, the reference is cleared, so a later showCaptcha fails until attach is called
     * again.
     */
    fun detach() {
        geeTestUtils?.destroy()
        geeTestUtils = null
    }
}
