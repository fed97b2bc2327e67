// Stand-in for Flutter's method channels (MethodChannel, MethodCall, BinaryMessenger), which no
// registry serves. Calls pass in-process, without a codec: a Dart-side call reaches the platform
// handler of its channel, and invokeMethod reaches the handler that the Dart side set for it.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setPlatformHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartHandlers[name]?.invoke(MethodCall(method, arguments))
    }
}

class BinaryMessenger {
    private val platformHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listeners by channel name; a call to a channel nobody listens to is dropped. */
    val dartHandlers = mutableMapOf<String, (MethodCall) -> Unit>()

    fun setPlatformHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    /**
     * A call from Dart. As in Flutter, a channel without a handler answers not implemented, and an
     * exception thrown by the handler is answered as an error coded "error".
     */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = platformHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}
