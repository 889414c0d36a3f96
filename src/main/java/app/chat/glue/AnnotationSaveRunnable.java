/*
 * Forwards a contact annotation map to the Dart side over the floating method channel. The kind
 * picks the method name, the map is passed on unchanged, and no reply is awaited.
 */
package app.chat.glue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class AnnotationSaveRunnable implements Runnable {
    /**
     * A kind of 0 invokes updateContactAnnotation; any other value invokes saveContactAnnotation.
     */
    public final int kind;
    public final FlutterEngine engine;
    public final HashMap args;

    public AnnotationSaveRunnable(FlutterEngine engine, HashMap hashMap, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.args = hashMap;
    }

    @Override
    public final void run() {
        HashMap hashMap = this.args;
        FlutterEngine engine = this.engine;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(engine, "$engine");
                Intrinsics.checkNotNullParameter(hashMap, "$args");
                // A new channel object is built on the engine's binary messenger on each run, and
                // the null result callback means Dart's reply or error is dropped.
                new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.example.chatassistant/floating").invokeMethod("updateContactAnnotation", hashMap, null);
                return;
            default:
                Intrinsics.checkNotNullParameter(engine, "$engine");
                Intrinsics.checkNotNullParameter(hashMap, "$args");
                new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.example.chatassistant/floating").invokeMethod("saveContactAnnotation", hashMap, null);
                return;
        }
    }
}
