// Stand-in for Flutter's FlutterFragmentActivity, as a plain Activity that hosts the engine
// stand-in. onCreate creates the engine (or takes the one kept across a configuration change),
// attaches the plugins to this activity and calls configureFlutterEngine; onDestroy calls
// cleanUpFlutterEngine, then keeps the engine for the next activity on a configuration change, or
// else detaches every plugin from the activity and the engine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterFragmentActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private var engineRetained = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kept = lastNonConfigurationInstance as? FlutterEngine
        val engine = kept ?: FlutterEngine(this)
        flutterEngine = engine
        if (kept != null) {
            engine.plugins.reattachToActivityForConfigChanges(this)
        } else {
            engine.plugins.attachToActivity(this)
        }
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    // Android keeps this object for the activity that a configuration change creates.
    override fun onRetainNonConfigurationInstance(): Any? {
        engineRetained = true
        return flutterEngine
    }

    override fun onDestroy() {
        val engine = flutterEngine ?: return super.onDestroy()
        cleanUpFlutterEngine(engine)
        if (engineRetained) {
            engine.plugins.detachFromActivityForConfigChanges()
        } else {
            engine.plugins.detachFromActivity()
            engine.plugins.removeAll()
        }
        flutterEngine = null
        super.onDestroy()
    }
}
