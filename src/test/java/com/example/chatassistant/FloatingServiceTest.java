/*
 * Drives FloatingService through touches sent to the ball view, local broadcasts and Dart calls,
 * and checks windows, started services, toasts and the arguments sent back to Dart. Each test
 * builds a fresh DartSide and then a service through showBall, so the ball is already on screen
 * when a test body starts.
 */
package com.example.chatassistant;

import static com.example.chatassistant.DartSide.FLOATING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The floating ball (jobs 11-15), driven by touches, broadcasts and the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    private final DartSide dart = new DartSide();
    /**
     * Fields initialise in order, and showBall needs the DartSide's engine and handlers, so this
     * field must follow dart.
     */
    private final FloatingService service = dart.showBall();

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, so only idling the looper moves time
        // between events.
        service.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A down and an up at the same point with no idling between them are read as a tap; idle then
     * runs what the tap posted.
     */
    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        DartSide.idle();
    }

    private void longPress() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Keeping the finger down for 1100 ms of clock lets the long press fire before any up
        // arrives.
        DartSide.idleFor(1100);
    }

    private void broadcast(String action, String extra, String value) {
        // Actions get the package prefix, so SCREENSHOT_SUCCESS becomes
        // com.example.chatassistant.SCREENSHOT_SUCCESS, the action ScreenCaptureService sends.
        Intent intent = new Intent("com.example.chatassistant." + action);
        // With a null extra, the intent goes out without one, the case where the service has to
        // fall back on its own text.
        if (extra != null) intent.putExtra(extra, value);
        LocalBroadcastManager.getInstance(dart.app).sendBroadcast(intent);
        DartSide.idle();
    }

    private Map<?, ?> lastScreenshot() {
        // Reads what the last onScreenshotWithRole call to Dart carried; if none came yet, the
        // lookup returns null and this line throws.
        return (Map<?, ?>) dart.lastCall.get("onScreenshotWithRole").arguments;
    }

    private String text(int id) {
        return ((TextView) service.replyView.findViewById(id)).getText().toString();
    }

    @Test
    public void showAddsTheBallOnceAndHideRemovesEveryWindow() {
        // The activity's window plus the ball make two, and a second SHOW must not add another
        // ball.
        service.onStartCommand(new Intent("SHOW"), 0, 2);
        assertEquals(2, dart.windows().size());
        tap();
        assertEquals(3, dart.windows().size());

        // HIDE removes the ball and the panel, leaving only the activity's window, and the service
        // stops itself.
        service.onStartCommand(new Intent("HIDE"), 0, 3);
        assertEquals(1, dart.windows().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void roleFromTheIntentOrDartGoesWithTheNextScreenshot() {
        // A role set by intent goes out as roleIndex with the next screenshot sent to Dart.
        service.onStartCommand(new Intent("SET_ROLE").putExtra("roleIndex", 2), 0, 2);
        broadcast("SCREENSHOT_SUCCESS", "base64", "aGVsbG8=");
        assertEquals(2, lastScreenshot().get("roleIndex"));

        dart.call(FLOATING, "setRole", 3);
        broadcast("SCREENSHOT_SUCCESS", "base64", "aGVsbG8=");
        assertEquals(3, lastScreenshot().get("roleIndex"));

        // continuous_mode is set true only to show that a newly created service resets it to false
        // while keeping the saved role.
        service.prefs.edit().putBoolean("continuous_mode", true).apply();
        FloatingService restarted = Robolectric.buildService(FloatingService.class).create().get();
        assertEquals(3, restarted.roleIndex);
        assertFalse(restarted.prefs.getBoolean("continuous_mode", true));
    }

    @Test
    public void dragMovesTheBallAndIsNoTap() {
        int x = service.ballParams.x;
        int y = service.ballParams.y;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The finger moves 60 right and 30 down, from 100,100 to 160,130, so the ball's x and y
        // must grow by the same amounts.
        touch(MotionEvent.ACTION_MOVE, 160, 130);
        touch(MotionEvent.ACTION_UP, 160, 130);
        DartSide.idle();
        assertEquals(x + 60, service.ballParams.x);
        assertEquals(y + 30, service.ballParams.y);
        // An up after a move is not a tap, so no panel opens and no capture starts.
        assertNull(service.replyView);
        assertNull(shadowOf(dart.app).getNextStartedService());
    }

    @Test
    public void tapCapturesAndOpensThePanelWhichTheNextTapCloses() {
        tap();
        Intent capture = shadowOf(dart.app).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), capture.getComponent().getClassName());
        assertEquals("CAPTURE", capture.getAction());
        assertNotNull(service.replyView);

        // While the first capture is still pending, a second tap only shows a toast and leaves the
        // panel open.
        tap();
        assertEquals("正在处理上一张截图，请稍候", ShadowToast.getTextOfLatestToast());
        assertNotNull(service.replyView);

        // The error broadcast ends the request, so the next tap closes the panel instead of
        // capturing.
        broadcast("SCREENSHOT_ERROR", null, null);
        tap();
        assertNull(service.replyView);
    }

    @Test
    public void longPressMenuSendsItsTextWithTheNextScreenshotOnce() {
        longPress();
        // The up that ends a long press must not also act as a tap, so it opens no panel and
        // starts no capture.
        touch(MotionEvent.ACTION_UP, 100, 100);
        DartSide.idle();
        assertNotNull(service.getMenuView());
        assertNull(service.replyView);
        assertNull(shadowOf(dart.app).getNextStartedService());

        ((EditText) service.getMenuView().findViewById(R.id.chat_input)).setText(" 他刚才生气了 ");
        // The input has spaces at both ends; the screenContext checked below must come without
        // them.
        service.getMenuView().findViewById(R.id.chat_send).performClick();
        assertNull(service.getMenuView());
        // The capture is checked only after 600 ms of clock, so the service may start it after a
        // delay.
        DartSide.idleFor(600);
        assertEquals("CAPTURE", shadowOf(dart.app).getNextStartedService().getAction());

        broadcast("SCREENSHOT_SUCCESS", "base64", "aGVsbG8=");
        assertEquals("他刚才生气了", lastScreenshot().get("screenContext"));
        // The menu text goes with one screenshot only; the next one carries an empty
        // screenContext.
        broadcast("SCREENSHOT_SUCCESS", "base64", "aGVsbG8=");
        assertEquals("", lastScreenshot().get("screenContext"));

        broadcast("SCREENSHOT_ERROR", null, null);
        longPress();
        assertNotNull(service.getMenuView());
        // A second long press while the menu is open closes it.
        longPress();
        assertNull(service.getMenuView());
    }

    @Test
    public void broadcastsShowTheScreenshotTheErrorOrHideTheBall() {
        broadcast("SCREENSHOT_SUCCESS", "base64", "aGVsbG8=");
        // A screenshot broadcast opens the panel in its requesting state with the preview card
        // shown.
        assertEquals(View.VISIBLE, service.replyView.findViewById(R.id.requestingState).getVisibility());
        assertEquals(View.VISIBLE, service.replyView.findViewById(R.id.card_screenshot_preview).getVisibility());
        assertEquals("正在理解截图内容", text(R.id.tv_request_hint));
        assertEquals("aGVsbG8=", lastScreenshot().get("base64"));

        broadcast("SCREENSHOT_ERROR", "error", "请先授予录屏权限");
        assertEquals("请先授予录屏权限", text(R.id.tv_result));
        // With no error extra, the result falls back to the service's own failure text.
        broadcast("SCREENSHOT_ERROR", null, null);
        assertEquals("截图失败", text(R.id.tv_result));

        // Losing the capture permission removes the ball and any panel, leaving only the
        // activity's window.
        broadcast("CAPTURE_PERMISSION_REVOKED", null, null);
        assertNull(service.floatingView);
        assertEquals(1, dart.windows().size());
    }

    @Test
    public void floatingStyleShowsTheSymbolAlsoAfterARestart() {
        // A symbol style shows the symbol in ball_icon and hides ball_qmj.
        dart.call(FLOATING, "setFloatingStyle", Collections.singletonMap("symbol", "★"));
        TextView icon = service.floatingView.findViewById(R.id.ball_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals("★", icon.getText().toString());
        assertEquals(View.GONE, service.floatingView.findViewById(R.id.ball_qmj).getVisibility());

        service.onStartCommand(new Intent("HIDE"), 0, 2);
        // The symbol must survive a HIDE and a fresh showBall, so it is kept outside the service
        // object.
        FloatingService restarted = dart.showBall();
        assertEquals("★", ((TextView) restarted.floatingView.findViewById(R.id.ball_icon)).getText().toString());
    }

    @Test
    public void historyIsClearedAndUnknownCallsAreNotImplemented() {
        service.getTempList().add("old");
        dart.call(FLOATING, "clearHistory", null);
        assertTrue(service.getTempList().isEmpty());

        service.getTempList().add("old");
        // setContinuousMode clears the temporary list just as clearHistory does, and saves the
        // flag in prefs.
        dart.call(FLOATING, "setContinuousMode", true);
        assertTrue(service.getTempList().isEmpty());
        assertTrue(service.prefs.getBoolean("continuous_mode", false));
        dart.call(FLOATING, "setContinuousMode", false);
        assertFalse(service.prefs.getBoolean("continuous_mode", true));

        // A method the floating channel does not know is answered with notImplemented, not with an
        // error.
        assertTrue(dart.call(FLOATING, "noSuchMethod", null).notImplemented);
    }
}
