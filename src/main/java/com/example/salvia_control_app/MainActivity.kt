/*
 * Hosts the Flutter UI on Android through the Flutter embedding's activity.
 */
package com.example.salvia_control_app

import io.flutter.embedding.android.FlutterActivity

/**
 * Empty body, so all behavior is inherited from FlutterActivity.
 */
class MainActivity: FlutterActivity()
