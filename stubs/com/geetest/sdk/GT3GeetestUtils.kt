// Stand-in for GeeTest's Android SDK flow (see GT3Listener.kt). On the activity it is made for:
// startCustomFlow shows the loading dialog and reports the button click; getGeetest reads the
// registration (api1Json) and shows a captcha dialog with a Verify button, or reports a failure
// when the registration lacks gt or challenge; Verify reports code 1 and the dialog's result, and
// cancelling the dialog reports it closed. The loading dialog is kept where GeeTestUtils reads it
// by reflection: holder.d() has a field d of type g, whose field d is the dialog, of type d.
package com.geetest.sdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.security.MessageDigest
import org.json.JSONObject

class GT3GeetestUtils(private val activity: Activity) {
    val holder = Holder(activity)
    private var bean: GT3ConfigBean? = null
    private var captchaDialog: Dialog? = null
    private var flowStarted = 0L

    fun init(bean: GT3ConfigBean) {
        this.bean = bean
    }

    fun startCustomFlow() {
        flowStarted = System.currentTimeMillis()
        holder.loadingDialog.show()
        bean?.listener?.onButtonClick()
    }

    fun getGeetest() {
        val bean = checkNotNull(bean) { "init was not called" }
        val listener = checkNotNull(bean.listener) { "the config has no listener" }
        val registration = bean.api1Json ?: JSONObject()
        val gt = registration.optString("gt")
        val challenge = registration.optString("challenge")
        if (registration.optInt("success") != 1 || gt.isEmpty() || challenge.isEmpty()) {
            listener.onFailed(GT3ErrorBean(ERROR_REGISTRATION, "the registration has no gt or challenge: $registration"))
            return
        }
        val verify = Button(activity).apply { text = "Verify" }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = "Captcha $challenge" })
            addView(verify)
        }
        val dialog = Dialog(activity).apply {
            setContentView(content)
            setOnCancelListener { listener.onClosed(CLOSED_BY_USER) }
        }
        verify.setOnClickListener {
            val validate = gt3Validate(challenge)
            listener.onReceiveCaptchaCode(1)
            listener.onDialogResult(
                JSONObject()
                    .put("geetest_challenge", challenge)
                    .put("geetest_validate", validate)
                    .put("geetest_seccode", "$validate|jordan")
                    .toString()
            )
        }
        captchaDialog = dialog
        dialog.show()
        changeDialogLayout()
        listener.onDialogReady((System.currentTimeMillis() - flowStarted).toString())
    }

    /** Lays the captcha dialog out again, as after the screen turned. */
    fun changeDialogLayout() {
        captchaDialog?.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    fun showSuccessDialog() = dismissGeetestDialog()

    fun showFailedDialog() = dismissGeetestDialog()

    fun dismissGeetestDialog() {
        captchaDialog?.dismiss()
        captchaDialog = null
    }

    fun destory() {
        dismissGeetestDialog()
        holder.loadingDialog.dismiss()
    }

    companion object {
        const val ERROR_REGISTRATION = "201"
        const val CLOSED_BY_USER = 1

        @JvmStatic
        fun getVersion() = "stand-in 1.0"
    }
}

class Holder(context: Context) {
    private val d = g(d(context))

    val loadingDialog get() = d.dialog

    fun d() = this
}

class g(private val d: d) {
    val dialog get() = d
}

class d(context: Context) : Dialog(context) {
    init {
        setContentView(TextView(context).apply { text = "Loading…" })
    }
}

/**
 * The validate value that GeeTest's service signs a solved challenge with; the back-end stand-in
 * checks it the same way.
 */
fun gt3Validate(challenge: String): String =
    MessageDigest.getInstance("SHA-256").digest("geetest:$challenge".toByteArray())
        .joinToString("") { "%02x".format(it) }
