// Stand-in for the Flutter engine (stubs/): the host activity. It creates the engine, registers the
// app's plugins and attaches them to itself; it draws no Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private static final String REGISTRANT = "io.flutter.plugins.GeneratedPluginRegistrant";

    private FlutterEngine flutterEngine;
    private ActivityPluginBinding activityPluginBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        // The registrant is generated into the app, so it is looked up by name.
        try {
            Class.forName(REGISTRANT).getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "No plugins registered: " + REGISTRANT + " not usable", e);
        }
        activityPluginBinding = new ActivityPluginBinding(this);
        flutterEngine.attachToActivity(activityPluginBinding);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        activityPluginBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
