package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine; Flutter's tool writes this file into an app.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new io.solrotro.solrotro_dart_sdk.SolrotroDartSdkPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin solrotro_dart_sdk", e);
        }
    }
}
