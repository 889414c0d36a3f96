/*
 * Launches MainActivity under Robolectric with overlays allowed, sends showFloatingBall on the
 * activity channel through the cached engine's messenger as if Dart had called it, runs any
 * service that call started, and prints each window's view tree with ids and hidden views.
 * Everything goes to standard output; the method asserts nothing, so it fails only if a step
 * throws.
 */
package com.example.chatassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: does the launcher's part under Robolectric. It launches MainActivity, plays the Dart
 * side's showFloatingBall call on the activity channel, runs the service start that asks for, and
 * prints the windows the app put on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission, showFloatingBall answers NO_PERMISSION and starts no service,
        // so only the activity's window would be printed.
        ShadowSettings.setCanDrawOverlays(true);
        // The ball's glow loops for as long as it shows: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // Setting up the activity caches its engine under main_engine, so the lookup on the next
        // line depends on this step running first.
        Robolectric.buildActivity(MainActivity.class).setup();
        FlutterEngineCache.getInstance().get("main_engine").getDartExecutor().getBinaryMessenger()
            .callNative("com.example.chatassistant/main", "showFloatingBall", null, new MethodChannel.Result() {
                // Only one of the three callbacks runs, and it prints the outcome, whether a
                // value, an error code with its message, or notImplemented.
                public void success(Object result) { System.out.println("showFloatingBall -> " + result); }
                public void error(String code, String message, Object details) { System.out.println("showFloatingBall -> " + code + ": " + message); }
                public void notImplemented() { System.out.println("showFloatingBall -> notImplemented"); }
            });
        // Robolectric records started services but does not run them; null means the call started
        // none.
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created and given one start command with flags 0 and start id 1, as the
        // system would do on a first start.
        if (started != null) Robolectric.buildService(FloatingService.class, started).create().startCommand(0, 1);
        // Posted work runs, and with the choreographer paused, moving the clock 20 ms gives a
        // frame so the views are laid out before printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The shadow window manager keeps every view added to it, which here means the app's
        // windows.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        System.out.println(windows.getViews().size() + " window(s) on screen:");
        for (View window : windows.getViews()) print(window, "  ");
    }

    private static void print(View view, String indent) {
        // A view without an id prints only its class; otherwise the resource entry name follows,
        // such as ball_icon.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            // Each level of depth indents its children by two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
