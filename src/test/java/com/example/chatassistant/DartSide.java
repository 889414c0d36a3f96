package com.example.chatassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Test helper: launches MainActivity as the launcher would and plays the Dart side. */
class DartSide {
    static final String MAIN = "com.example.chatassistant/main";
    static final String FLOATING = "com.example.chatassistant/floating";
    static final String SCREENSHOT = "com.example.chatassistant/screenshot";

    {
        // The ball's glow loops for as long as it shows: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final BinaryMessenger messenger =
        FlutterEngineCache.getInstance().get("main_engine").getDartExecutor().getBinaryMessenger();
    /** What native code invoked on the Dart side, as "channel method". */
    final List<String> received = new ArrayList<>();
    final Map<String, MethodCall> lastCall = new HashMap<>();
    /** Dart's answers, by method; a method with none gets notImplemented. */
    final Map<String, Object> answers = new HashMap<>();

    /** The system's side of the granted projection; it tells the app when the projection stops. */
    final SystemProjection systemProjection = new SystemProjection();

    DartSide() {
        // Statics outlive a test in Robolectric's sandbox: no capture is granted at the start, and
        // no service of an earlier test still listens to broadcasts.
        org.robolectric.util.ReflectionHelpers.setStaticField(
            androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        ScreenCaptureService.projectionReady = false;
        ScreenCaptureService.projectionData = null;
        for (String channel : new String[] {MAIN, FLOATING, SCREENSHOT}) {
            messenger.setDartHandler(channel, (call, result) -> {
                received.add(call.method);
                lastCall.put(call.method, call);
                if (answers.containsKey(call.method)) result.success(answers.get(call.method));
                else result.notImplemented();
            });
        }
    }

    /** Calls native code as Dart would; the answer lands in the returned Answer. */
    Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        messenger.callNative(channel, method, arguments, answer);
        idle();
        return answer;
    }

    /** Runs the service that the last call started, as the system would. */
    <T extends android.app.Service> T runStartedService(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    FloatingService showBall() {
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        call(MAIN, "showFloatingBall", null);
        return runStartedService(FloatingService.class);
    }

    /** Plays the system's consent screen for request 1002, as BUILD.md says. */
    Intent grantCapture() {
        Intent data = new Intent();
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", systemProjection);
        data.putExtras(extras);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        return data;
    }

    List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    /** Runs what is due, and one frame, so that views are laid out. */
    static void idle() {
        idleFor(20);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        // What a window's first layout pass held back runs on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** What the system's consent screen hands over: the projection's binder. */
    static class SystemProjection extends android.os.Binder implements IMediaProjection {
        IMediaProjectionCallback callback;

        SystemProjection() { attachInterface(this, "android.media.projection.IMediaProjection"); }
        public android.os.IBinder asBinder() { return this; }
        public void start(IMediaProjectionCallback callback) { this.callback = callback; }
        public void registerCallback(IMediaProjectionCallback callback) {}
        public void unregisterCallback(IMediaProjectionCallback callback) {}
        public void stop() {}
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}
        public int getTaskId() { return -1; }
        public void setTaskId(int taskId) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) {}
    }

    static class Answer implements MethodChannel.Result {
        Object value;
        String error;
        boolean notImplemented;

        public void success(Object result) { value = result; }
        public void error(String code, String message, Object details) { error = code; }
        public void notImplemented() { notImplemented = true; }
    }
}
