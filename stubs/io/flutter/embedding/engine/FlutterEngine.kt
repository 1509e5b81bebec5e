// Stand-in for the Flutter embedding's FlutterEngine: no Dart VM, only the messenger that the
// platform channels use and the registry that attaches plugins (each plugin class once).
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's real FlutterEngine takes a Context and starts native code; this one takes no
 * arguments.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(dartExecutor.binaryMessenger)

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class PluginRegistry(messenger: BinaryMessenger) {
        private val binding = FlutterPlugin.FlutterPluginBinding(messenger)
        private val attached = HashSet<Class<out FlutterPlugin>>()

        fun add(plugin: FlutterPlugin) {
            if (attached.add(plugin.javaClass)) plugin.onAttachedToEngine(binding)
        }

        fun has(pluginClass: Class<out FlutterPlugin>): Boolean = pluginClass in attached
    }
}
