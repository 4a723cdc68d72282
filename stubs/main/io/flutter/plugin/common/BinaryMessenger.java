/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served here). Calls travel
 * as MethodCall objects instead of encoded bytes; send is how the Dart side's stand-in delivers a
 * call on a named channel and receives what the handler passes to the Result.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
