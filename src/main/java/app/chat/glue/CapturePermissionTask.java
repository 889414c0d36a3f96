/*
 * Sends a one-way notification to the Dart side over the screenshot MethodChannel of a given
 * FlutterEngine. A method_id of 0 invokes onCapturePermissionRevoked, and every other value
 * invokes onReady, both with null arguments and no result callback.
 */
package app.chat.glue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public final class CapturePermissionTask implements Runnable {
    public final int method_id;
    public final FlutterEngine session;

    public CapturePermissionTask(FlutterEngine session, int method_id) {
        this.method_id = method_id;
        this.session = session;
    }

    @Override public final void run() {
        FlutterEngine engine = session;
        // Any id other than 0, including negatives, falls to onReady.
        switch (method_id) {
            case 0:
                new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.example.chatassistant/screenshot").invokeMethod("onCapturePermissionRevoked", null, null);
                break;

            default:
                new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.example.chatassistant/screenshot") .invokeMethod("onReady", null, null);
                break;
        }
    }
}
