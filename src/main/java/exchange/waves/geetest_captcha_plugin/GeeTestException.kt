package exchange.waves.geetest_captcha_plugin

import com.geetest.sdk.GT3ErrorBean

/** A captcha failure as Flutter receives it: an error code and a message. */
class GeeTestException(val code: String, message: String?) : Exception(message) {
    companion object {
        fun fromBean(bean: GT3ErrorBean) = GeeTestException(bean.errorCode, bean.errorDesc)

        /** Any other exception is coded by its class's simple name, for example "ConnectException". */
        fun fromException(e: Exception) =
            e as? GeeTestException ?: GeeTestException(e.javaClass.simpleName, e.localizedMessage)
    }
}
