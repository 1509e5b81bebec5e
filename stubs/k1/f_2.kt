// Stand-in for a third-party Flutter plugin that the app registers under this name; its own
// native code is not served by any registry reachable here. A plain plugin that does nothing.
package k1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class f_2 : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
