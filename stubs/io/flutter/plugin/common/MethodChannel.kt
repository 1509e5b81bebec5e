// Stand-in for the Flutter embedding's MethodChannel: registers its handler with the messenger.
package io.flutter.plugin.common

/**
 * Stores or removes a call handler under the channel name; unlike Flutter's MethodChannel, it
 * takes no codec and has no invokeMethod.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }
}
