// Stand-in for the Flutter embedding's FlutterPlugin interface.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    /**
     * Only attach is declared here; Flutter's real FlutterPlugin also requires
     * onDetachedFromEngine.
     */
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
