/*
 * Stand-in for Flutter's FlutterEngine (the Flutter embedding is not served here): it holds the
 * DartExecutor through which the Dart side's calls reach the app's channels.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
