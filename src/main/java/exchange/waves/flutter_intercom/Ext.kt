/*
 * Extension helpers that turn argument problems into Flutter method-channel error replies, using a
 * PluginError's code and its message as a format string, and that send a null success or start
 * Intercom for an Application. The throw helpers report through Result.error rather than raising
 * an exception.
 */
package exchange.waves.flutter_intercom

import android.app.Application
import io.flutter.plugin.common.MethodChannel
import io.intercom.android.sdk.Intercom
import java.util.Locale

fun String.capitalizeWithUSLocale() = capitalize(Locale.US)

fun MethodChannel.Result.throwError(error: PluginError, vararg args: String) {
    error(
        error.code.toString(),
        String.format(error.message, *args),
        null
    )
}

fun MethodChannel.Result.throwWrongArgumentsNumberError(
    vararg argNames: String,
) {
    // Fills two format slots with the count and the joined names, so ("apiKey", "appId") gives "2"
    // and "apiKey, appId".
    throwError(
        PluginError.WRONG_ARGUMENTS_NUMBER,
        argNames.size.toString(),
        argNames.joinToString(separator = ", ")
    )
}

fun MethodChannel.Result.throwRequiredArgumentsExpectedError(
    vararg argNames: String,
) {
    throwError(
        PluginError.REQUIRED_ARGUMENTS_EXPECTED,
        argNames.joinToString(separator = ", ")
    )
}

fun MethodChannel.Result.emitEmptySuccess() {
    success(null)
}

fun Application.initIntercom(appId: String, apiKey: String) {
    Intercom.initialize(
        /* application = */ this,
        /* apiKey = */ apiKey,
        /* appId = */ appId
    )
}
