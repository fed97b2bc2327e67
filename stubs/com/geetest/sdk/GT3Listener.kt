// Stand-in for GeeTest's Android SDK (com.geetest.sdk), which no registry here serves: the config
// bean, the listener and the error bean. GT3GeetestUtils.kt holds the captcha flow.
package com.geetest.sdk

import org.json.JSONObject

class GT3ConfigBean {
    var corners: Int = 0
    var lang: String? = null
    var timeout: Int = 0
    var webviewTimeout: Int = 0
    var api1Json: JSONObject? = null
    var listener: GT3Listener? = null
}

abstract class GT3Listener {
    abstract fun onButtonClick()
    abstract fun onDialogReady(duration: String)
    abstract fun onDialogResult(dialogResult: String)
    abstract fun onReceiveCaptchaCode(code: Int)
    abstract fun onStatistics(result: String)
    abstract fun onSuccess(result: String?)
    abstract fun onClosed(type: Int)
    abstract fun onFailed(error: GT3ErrorBean)
}

data class GT3ErrorBean(val errorCode: String, val errorDesc: String)
