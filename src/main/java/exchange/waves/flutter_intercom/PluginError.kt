package exchange.waves.flutter_intercom

/**
 * Errors the plugin reports to Dart: the code is sent as a string, and each `%s` in the message is
 * filled by Ext.throwError in order.
 */
enum class PluginError(val code: Int, val message: String) {
    WRONG_ARGUMENTS_NUMBER(1, "Expected %s arguments: %s"),
    REQUIRED_ARGUMENTS_EXPECTED(2, "Required arguments expected: %s"),
}
