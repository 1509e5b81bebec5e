// Stand-in for the Flutter embedding's BinaryMessenger. Instead of encoded bytes it carries channel
// values as they are. Its Dart-side half (invokeMethod, listen, cancel) is what the Dart code of the
// app would send: a method call to a named channel, or a listen/cancel on a named event channel.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /**
     * A channel without a handler answers notImplemented, as a missing plugin does; an exception
     * that escapes the handler answers error "error", as the real channel does.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (error: RuntimeException) {
            // Flutter's channel also sends the exception's stack trace as details, where this stub
            // passes null.
            result.error("error", error.message, null)
        }
    }

    /** Starts listening to an event channel; false when nothing handles it. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(arguments, events)
        return true
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
