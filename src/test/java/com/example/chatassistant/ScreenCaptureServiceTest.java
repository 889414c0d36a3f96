/*
 * Checks what the screen capture service broadcasts locally and how it reacts when the system ends
 * the media projection. An instance initializer registers one receiver for both the success and
 * error actions, so every broadcast lands in broadcasts in arrival order. grant requests capture
 * on the main channel, grants it and runs the started service, after which takeScreenshot can
 * reach the capture path.
 */
package com.example.chatassistant;

import static com.example.chatassistant.DartSide.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screen capture (jobs 20, 21): what it broadcasts, and the projection ending. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureServiceTest {
    private final DartSide dart = new DartSide();
    private final List<Intent> broadcasts = new ArrayList<>();

    {
        // This runs in each new test instance before the test body, so no broadcast sent during a
        // test is missed.
        IntentFilter filter = new IntentFilter("com.example.chatassistant.SCREENSHOT_ERROR");
        filter.addAction("com.example.chatassistant.SCREENSHOT_SUCCESS");
        LocalBroadcastManager.getInstance(dart.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Returns the started service so a test can drive it directly afterwards.
     */
    private ScreenCaptureService grant() {
        dart.call(MAIN, "requestScreenCapture", null);
        dart.grantCapture();
        return dart.runStartedService(ScreenCaptureService.class);
    }

    @Test
    public void captureWithoutPermissionAsksForIt() {
        // Without requestScreenCapture and a grant, the service answers with exactly one error
        // broadcast.
        dart.call(MAIN, "takeScreenshot", null);
        dart.runStartedService(ScreenCaptureService.class);
        assertEquals(1, broadcasts.size());
        assertEquals("com.example.chatassistant.SCREENSHOT_ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra("error").contains("录屏权限"));
    }

    @Test
    public void captureWithNoFrameRetriesThenFails() {
        ScreenCaptureService service = grant();
        dart.call(MAIN, "takeScreenshot", null);
        // The next started-service intent is passed by hand to the already running service with
        // start id 2. Right after idling, no broadcast has arrived yet because no frame was
        // captured.
        service.onStartCommand(shadowOf(dart.app).getNextStartedService(), 0, 2);
        DartSide.idle();
        assertTrue(broadcasts.isEmpty());

        // Only after a further second of virtual time do the retries give up and send a single
        // error.
        DartSide.idleFor(1000);
        assertEquals(1, broadcasts.size());
        assertEquals("com.example.chatassistant.SCREENSHOT_ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra("error").contains("未获取到"));
    }

    @Test
    public void projectionStoppedBySystemClearsStateAndHidesTheBall() throws Exception {
        // The ball is shown first so the test can see it removed.
        FloatingService ball = dart.showBall();
        grant();
        // The projection callback's onStop must reset the static capture state, notify Dart,
        // remove the ball so only one window remains, and show a toast.
        dart.systemProjection.callback.onStop();
        DartSide.idle();

        assertFalse(ScreenCaptureService.projectionReady);
        assertNull(ScreenCaptureService.projectionData);
        assertEquals(0, ScreenCaptureService.resultCode);
        assertTrue(dart.received.contains("onCapturePermissionRevoked"));
        assertNull(ball.floatingView);
        assertEquals(1, dart.windows().size());
        assertEquals("录屏权限已关闭，悬浮助手已停止", ShadowToast.getTextOfLatestToast());
    }
}
