/*
 * Bridges a Flutter method channel named "flutter_intercom" to the Intercom SDK. Attaching to the
 * engine stores the Application, registers a process-lifecycle observer and installs this class as
 * the call handler, and detaching undoes both registrations. Each call is routed by name to a
 * handler that checks the argument map and, on a bad count or missing value, answers with an error
 * and returns early. Otherwise the handler calls the Intercom client and replies with success. The
 * open handlers also send device and app details as custom user attributes.
 */
package exchange.waves.flutter_intercom

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.lifecycle.ProcessLifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.intercom.android.sdk.push.IntercomPushClient

/** Flutter plugin exposing Intercom over a method channel. */
class FlutterIntercomPlugin : FlutterPlugin, MethodCallHandler {

  companion object {
    private const val METHOD_NAME_INIT_INTERCOM = "initIntercom"
    private const val METHOD_NAME_SET_FIREBASE_TOKEN = "setFirebaseToken"
    private const val METHOD_NAME_OPEN_INTERCOM = "openIntercom"
    private const val METHOD_NAME_OPEN_INTERCOM_UNAUTHENTICATED = "openIntercomUnauthenticated"
    private const val METHOD_NAME_HIDE_INTERCOM = "hideIntercom"
    private const val METHOD_NAME_LOGOUT_INTERCOM = "logoutIntercom"
  }

  private val intercomLifecycleObserver = IntercomLifecycleObserver()
  private lateinit var app: Application
  private lateinit var channel: MethodChannel

  override fun onAttachedToEngine(
    flutterPluginBinding: FlutterPlugin.FlutterPluginBinding,
  ) {
    // Set here and read by the handlers and attribute helpers, so no call can be served before
    // attachment.
    app = flutterPluginBinding.applicationContext as Application
    ProcessLifecycleOwner.get().lifecycle.addObserver(intercomLifecycleObserver)

    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_intercom")
    channel.setMethodCallHandler(this)
  }

  /**
   * Arguments are cast to a string-keyed map without checking its entry types, and a null or
   * non-map argument makes the cast throw.
   */
  @Suppress("UNCHECKED_CAST")
  override fun onMethodCall(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    when (call.method) {
      METHOD_NAME_INIT_INTERCOM -> {
        initIntercom(app, call.arguments as Map<String, Any>, result)
      }
      METHOD_NAME_OPEN_INTERCOM -> {
        openIntercomActivity(call.arguments as Map<String, Any>, result)
      }
      METHOD_NAME_SET_FIREBASE_TOKEN -> {
        setFirebaseToken(call.arguments as Map<String, Any>, result)
      }
      METHOD_NAME_OPEN_INTERCOM_UNAUTHENTICATED -> {
        openIntercomActivityUnauthenticated(call.arguments as Map<String, Any>, result)
      }
      METHOD_NAME_HIDE_INTERCOM -> {
        hideIntercom(result)
      }
      METHOD_NAME_LOGOUT_INTERCOM -> {
        logoutIntercom(result)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    ProcessLifecycleOwner.get().lifecycle.removeObserver(intercomLifecycleObserver)
  }

  private fun initIntercom(
    app: Application,
    args: Map<String, Any>,
    result: MethodChannel.Result,
  ) {
    // Only the entry count is checked, so unknown keys within two are accepted. A missing or
    // non-String value is caught next, with apiKey checked before appId.
    if (args.size > 2) {
      result.throwWrongArgumentsNumberError("apiKey", "appId")
      return
    }

    val apiKey: String? = args["apiKey"] as? String
    val appId: String? = args["appId"] as? String

    if (apiKey == null) {
      result.throwRequiredArgumentsExpectedError("apiKey")
      return
    }

    if (appId == null) {
      result.throwRequiredArgumentsExpectedError("appId")
      return
    }

    Intercom.initialize(app, apiKey, appId)
    result.emitEmptySuccess()
  }

  private fun setFirebaseToken(
    args: Map<String, Any>,
    result: MethodChannel.Result,
  ) {
    // A second entry is rejected, and a missing or non-String token gives the required-argument
    // error.
    if (args.size > 1) {
      result.throwWrongArgumentsNumberError("token")
      return
    }

    val token: String? = args["token"] as? String
    if (token == null) {
      result.throwRequiredArgumentsExpectedError("token")
      return
    }

    // A new push client is made on each call and given the Application context.
    val intercomPushClient = IntercomPushClient()
    intercomPushClient.sendTokenToIntercom(app, token)
    result.emitEmptySuccess()
  }

  @Suppress("UNCHECKED_CAST")
  private fun openIntercomActivity(
    args: Map<String, Any>,
    result: MethodChannel.Result,
  ) {
    if (args.size > 3) {
      result.throwWrongArgumentsNumberError(
        "address",
        "associateAddressUserUid",
        "customAttrs (optional)"
      )
      return
    }

    val address: String? = args["address"] as? String
    val associateAddressUserUid: String? = args["associateAddressUserUid"] as? String
    // as? only checks that the value is a Map; its entries are not checked to be strings.
    val customAttrs = args["customAttrs"] as? Map<String, String>

    if (address == null) {
      result.throwRequiredArgumentsExpectedError("address")
      return
    }

    if (associateAddressUserUid == null) {
      result.throwRequiredArgumentsExpectedError("associateAddressUserUid")
      return
    }

    // Keeps the last four characters, so address needs at least four, and a shorter one makes
    // substring throw. For example, uid "u42" and address "3PxAbc9Z" give the user id "u42_bc9Z",
    // which is also the reply.
    val encodedAddress: String = address.substring(address.length - 4)
    val associatedUserWithAddress = associateAddressUserUid + "_" + encodedAddress

    // The user is logged in with the attributes before the messenger is shown.
    Intercom.client().loginIdentifiedUser(
      Registration
        .create()
        .withUserId(associatedUserWithAddress)
        .withUserAttributes(
          createIntercomAttributes(
            customAttrs
          )
        )
    )
    Intercom.client().present()

    result.success(associatedUserWithAddress)
  }

  @Suppress("UNCHECKED_CAST")
  private fun openIntercomActivityUnauthenticated(
    args: Map<String, Any>,
    result: MethodChannel.Result,
  ) {
    if (args.size > 1) {
      result.throwWrongArgumentsNumberError("customAttrs (optional)")
      return
    }

    val customAttrs = args["customAttrs"] as? Map<String, String>

    // The anonymous user is logged in first, then given the same attributes built for identified
    // users, and then the messenger is shown.
    Intercom.client().loginUnidentifiedUser()
    Intercom.client().updateUser(createIntercomAttributes(customAttrs))
    Intercom.client().present()

    result.emitEmptySuccess()
  }

  private fun hideIntercom(result: MethodChannel.Result) {
    Intercom.client().hideIntercom()
    result.emitEmptySuccess()
  }

  private fun logoutIntercom(result: MethodChannel.Result) {
    Intercom.client().logout()
    result.emitEmptySuccess()
  }

  /**
   * Sets seven fixed attributes, then adds the caller's entries after them with the same builder
   * call; a null map adds nothing.
   */
  private fun createIntercomAttributes(customAttrs: Map<String, String>?): UserAttributes =
    with(UserAttributes.Builder()) {
      withCustomAttribute("platform", "Android")
      withCustomAttribute("version", getVersion())
      withCustomAttribute("device", getDeviceName())
      // A missing telephony service gives "none".
      withCustomAttribute("carrierName", getCarrier() ?: "none")
      withCustomAttribute("os", Build.VERSION.RELEASE)
      withCustomAttribute("deviceId", getDeviceId())
      withCustomAttribute("appName", app.packageName)

      customAttrs?.forEach { entry ->
        withCustomAttribute(entry.key, entry.value)
      }

      build()
    }

  /**
   * The case-sensitive prefix test avoids repeating the maker. "motorola" with "motorola edge"
   * gives "Motorola edge", while "Google" with "Pixel 7" gives "Google Pixel 7".
   */
  private fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    return if (model.startsWith(manufacturer)) {
      model.capitalizeWithUSLocale()
    } else {
      manufacturer.capitalizeWithUSLocale() + " " + model
    }
  }

  private fun getDeviceId(): String {
    // A null ANDROID_ID would be joined as the text "null".
    return "android:" +
      Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
  }

  private fun getCarrier(): String? {
    val telephonyManager =
      app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Null only when the service is not a TelephonyManager.
    return telephonyManager?.networkOperatorName
  }

  private fun getVersion(): String {
    val packageManager: PackageManager = app.packageManager
    val packageInfo: PackageInfo = packageManager.getPackageInfo(app.packageName, 0)
    val version: String? = packageInfo.versionName

    // longVersionCode needs API 28 (P), and older versions use the int versionCode. For example,
    // "1.2.3" and 45 give "1.2.3(45)", and a null versionName prints as "null".
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode.toString()
    } else {
      packageInfo.versionCode.toString()
    }

    return "$version($versionCode)"
  }

}
