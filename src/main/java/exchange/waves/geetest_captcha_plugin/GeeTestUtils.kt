/*
 * Wraps one GT3GeetestUtils instance bound to an Activity and forwards each captcha call to it
 * unchanged, adding only a version lookup and access to the SDK's loading dialog. Control passes
 * straight through: init takes the config bean, getGeeTest and startFlow drive the SDK, and
 * destroy releases it.
 */
package exchange.waves.geetest_captcha_plugin

import android.app.Activity
import android.app.Dialog
import com.geetest.sdk.GT3ConfigBean
import com.geetest.sdk.GT3GeetestUtils
import com.geetest.sdk.d
import com.geetest.sdk.g

class GeeTestUtils(activity: Activity) {

    private val utils = GT3GeetestUtils(activity)

    fun init(bean: GT3ConfigBean) {
        utils.init(bean)
    }

    fun getGeeTest() {
        utils.getGeetest()
    }

    fun startFlow() {
        utils.startCustomFlow()
    }

    fun changeDialogLayout() {
        utils.changeDialogLayout()
    }

    fun showSuccessDialog() {
        utils.showSuccessDialog()
    }

    fun showFailureDialog() {
        utils.showFailedDialog()
    }

    fun dismissGeeTestDialog() {
        utils.dismissGeetestDialog()
    }

    /**
     * Does nothing when the dialog cannot be reached, because getLoadingDialog then returns null.
     */
    fun dismissLoadingDialog() {
        getLoadingDialog()?.dismiss()
    }

    fun getVersion(): String = GT3GeetestUtils.getVersion()

    fun getLoadingDialog(): Dialog? {
        return _loadingDialog
    }

    fun destroy() {
        utils.destory()
    }

    // The SDK keeps its loading dialog in private fields, so it is read via reflection
    private val _loadingDialog
        get() = try {
            // Evaluated afresh on every access, and any failure, such as a missing field or a
            // value of another type, is caught below and yields null.
            val gtDialogListenerField = utils.holder.d().javaClass.getDeclaredField("d")
            gtDialogListenerField.isAccessible = true
            val taskListener = gtDialogListenerField.get(utils.holder.d()) as g
            val loadingDialogField =
                taskListener::class.java.getDeclaredField("d")
            loadingDialogField.isAccessible = true
            loadingDialogField.get(taskListener) as d
        } catch (e: Exception) {
            null
        }
}
