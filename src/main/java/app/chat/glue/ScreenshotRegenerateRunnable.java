/*
 * Sends a base64 screenshot and a role index to the Dart side over the screenshot method channel,
 * building a fresh argument map on each run. The kind picks the request: either a regeneration
 * with a custom requirement, or a screenshot analysis that asks for a new conversation and carries
 * screen context. No reply is awaited.
 */
package app.chat.glue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class ScreenshotRegenerateRunnable implements Runnable {
    public final int kind;
    public final String base64;
    public final int roleIndex;
    /**
     * Holds the custom requirement for kind 0 and the screen context for any other kind; it must
     * be non-null in both cases.
     */
    public final String extraContext;
    public final FlutterEngine engine;

    public ScreenshotRegenerateRunnable(String base64, int roleIndex, String extraContext, FlutterEngine engine, int kind) {
        this.kind = kind;
        this.base64 = base64;
        this.roleIndex = roleIndex;
        this.extraContext = extraContext;
        this.engine = engine;
    }

    @Override
    public final void run() {
        int i = this.roleIndex;
        FlutterEngine engine = this.engine;
        String str2 = this.extraContext;
        String str3 = this.base64;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(str3, "$base64");
                Intrinsics.checkNotNullParameter(str2, "$customRequirement");
                Intrinsics.checkNotNullParameter(engine, "$engine");
                HashMap hashMap = new HashMap();
                hashMap.put("base64", str3);
                // The index is boxed to Integer so the standard codec sends it as an integer.
                hashMap.put("roleIndex", Integer.valueOf(i));
                hashMap.put("customRequirement", str2);
                // Passing null as the result callback drops Dart's reply or error.
                new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.example.chatassistant/screenshot").invokeMethod("onCustomRegenerate", hashMap, null);
                return;
            default:
                Intrinsics.checkNotNullParameter(str3, "$base64");
                Intrinsics.checkNotNullParameter(str2, "$screenContext");
                Intrinsics.checkNotNullParameter(engine, "$engine");
                HashMap hashMap2 = new HashMap();
                hashMap2.put("base64", str3);
                hashMap2.put("roleIndex", Integer.valueOf(i));
                // Always true here, so each screenshot sent through this path asks for a new
                // conversation.
                hashMap2.put("needNewConversation", Boolean.TRUE);
                hashMap2.put("screenContext", str2);
                new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.example.chatassistant/screenshot").invokeMethod("onScreenshotWithRole", hashMap2, null);
                return;
        }
    }
}
