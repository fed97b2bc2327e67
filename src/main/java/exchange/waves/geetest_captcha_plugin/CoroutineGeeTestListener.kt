/*
 * Bridges the GeeTest SDK's callback listener to a suspended coroutine, so the caller gets one
 * outcome from one continuation shared by all callbacks. A dialog result is parsed and resumes the
 * continuation with a GeeTestResult, a close resumes it with null, and a failure resumes it with a
 * GeeTestException. Every terminal callback checks isActive first, so only the first outcome is
 * delivered. The other callbacks only log, and only when debug is set.
 */
package exchange.waves.geetest_captcha_plugin

import android.util.Log

import com.geetest.sdk.GT3ErrorBean
import com.geetest.sdk.GT3Listener
import com.google.gson.Gson

import exchange.waves.geetest_captcha_plugin.network.GeeTestValidateRequest

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class CoroutineGeeTestListener(
    private val continuation: CancellableContinuation<GeeTestResult?>,
    private val utils: GeeTestUtils,
    private val gson: Gson,
    private val debug: Boolean
) : GT3Listener() {

    override fun onButtonClick() {
        maybeLog("onButtonClick")
        // On a button tap this calls utils.getGeeTest and makes the loading dialog non-cancelable,
        // if there is one.
        utils.getGeeTest()
        utils.getLoadingDialog()?.setCancelable(false)
    }

    override fun onDialogReady(duration: String) {
        maybeLog("onDialogReady: $duration")
    }

    override fun onDialogResult(dialogResult: String) {
        maybeLog("onDialogResult: $dialogResult")

        // Maps the SDK's JSON result onto the request model, whose three fields are copied into
        // the result below.
        val validateRequest = gson.fromJson(dialogResult, GeeTestValidateRequest::class.java)

        val result = GeeTestResult(
            challenge = validateRequest.geetestChallenge,
            secCode = validateRequest.geetestSeccode,
            validate = validateRequest.geetestValidate,
        )

        // A continuation may be resumed only once, and isActive is false after a resume or a
        // cancellation. Without this check, a later onClosed or onFailed would throw.
        if (continuation.isActive) continuation.resume(result)
    }

    override fun onReceiveCaptchaCode(code: Int) {
        maybeLog("onReceiveCaptchaCode: $code")
        // Only code 1 dismisses the captcha dialog. Any other code is only logged.
        if (code == 1) {
            utils.dismissGeeTestDialog()
        }
    }

    override fun onStatistics(result: String) {
        maybeLog("onStatistics: $result")
    }

    override fun onSuccess(result: String?) {
        maybeLog("onSuccess: $result")
    }

    override fun onClosed(type: Int) {
        maybeLog("onClosed: $type")
        // A close before any result resumes with null. The helper then returns null without
        // validating.
        if (continuation.isActive) continuation.resume(null)
    }

    override fun onFailed(error: GT3ErrorBean) {
        maybeLog("onFailed: $error")
        // The exception is rethrown from the suspended startCaptchaFlow, so it ends showCaptcha.
        if (continuation.isActive) continuation.resumeWithException(GeeTestException.fromBean(error))
    }

    private fun maybeLog(message: String) {
        if (debug) Log.d(GeetestCaptchaPlugin.LOG_TAG, message)
    }
}
