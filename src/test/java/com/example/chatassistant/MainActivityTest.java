/*
 * Calls each activity-channel method from the Dart side through DartSide and checks the answer,
 * the intents the activity starts and the statics that ScreenCaptureService exposes. Requests that
 * open a system screen are answered only when receiveResult feeds an activity result back, which
 * reaches the 1001 or 1002 branch of onActivityResult and then clears pendingResult.
 */
package com.example.chatassistant;

import static com.example.chatassistant.DartSide.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** The activity channel (jobs 1-10), played from the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final DartSide dart = new DartSide();

    @Test
    public void checkOverlayPermissionTellsWhetherTheAppMayDrawOverlays() {
        // Robolectric starts with the overlay permission off, so the first check answers false.
        assertEquals(false, dart.call(MAIN, "checkOverlayPermission", null).value);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, dart.call(MAIN, "checkOverlayPermission", null).value);
    }

    @Test
    public void requestOverlayPermissionIsAnsweredWhenTheSettingsScreenReturns() {
        DartSide.Answer answer = dart.call(MAIN, "requestOverlayPermission", null);
        Intent settings = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The answer stays empty while the settings screen is open, because the result waits in
        // pendingResult.
        assertEquals(null, answer.value);

        ShadowSettings.setCanDrawOverlays(true);
        // Request 1001 answers with the permission as it now is, not with the result code, so
        // RESULT_OK alone would not make it true.
        shadowOf(dart.activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(true, answer.value);
    }

    @Test
    public void showFloatingBallNeedsTheOverlayPermission() {
        // Without the overlay permission the call fails with NO_PERMISSION before any service is
        // started.
        assertEquals("NO_PERMISSION", dart.call(MAIN, "showFloatingBall", null).error);
        assertEquals(null, shadowOf(dart.app).getNextStartedService());

        FloatingService service = dart.showBall();
        // Apart from the activity's own window, exactly one window is on screen, and it is the
        // ball.
        assertEquals(1, dart.windows().size() - 1);
        assertTrue(dart.windows().contains(service.floatingView));
    }

    @Test
    public void hideFloatingBallAsksTheServiceToHide() {
        assertEquals(true, dart.call(MAIN, "hideFloatingBall", null).value);
        assertEquals("HIDE", shadowOf(dart.app).getNextStartedService().getAction());
    }

    @Test
    public void requestScreenCaptureSetsUpTheProjectionOnceGranted() {
        DartSide.Answer answer = dart.call(MAIN, "requestScreenCapture", null);
        dart.grantCapture();
        // The grant answers true at once, but the projection is not set up until the started
        // service runs.
        assertEquals(true, answer.value);
        assertFalse(ScreenCaptureService.projectionReady);

        dart.runStartedService(ScreenCaptureService.class);
        // Running the service's start command sets up the projection from the stored grant, and
        // the test expects Dart to receive onReady afterwards.
        assertTrue(ScreenCaptureService.projectionReady);
        assertTrue(dart.received.toString(), dart.received.contains("onReady"));
    }

    @Test
    public void requestScreenCaptureDeniedAnswersFalse() {
        DartSide.Answer answer = dart.call(MAIN, "requestScreenCapture", null);
        // A cancelled consent screen fails the RESULT_OK check, so the answer is false and no
        // capture service starts.
        shadowOf(dart.activity).receiveResult(shadowOf(dart.activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(false, answer.value);
        assertEquals(null, shadowOf(dart.app).getNextStartedService());
    }

    @Test
    public void takeScreenshotStartsACapture() {
        assertEquals(true, dart.call(MAIN, "takeScreenshot", null).value);
        Intent capture = shadowOf(dart.app).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), capture.getComponent().getClassName());
        assertEquals("CAPTURE", capture.getAction());
    }

    @Test
    public void checkScreenCapturePermissionReportsTheProjection() {
        assertEquals(false, dart.call(MAIN, "checkScreenCapturePermission", null).value);
        dart.call(MAIN, "requestScreenCapture", null);
        dart.grantCapture();
        dart.runStartedService(ScreenCaptureService.class);
        assertEquals(true, dart.call(MAIN, "checkScreenCapturePermission", null).value);
    }

    @Test
    public void openExternalUrlOpensTheLinkOrSaysWhyNot() {
        // A URL that is only blanks is refused with INVALID_URL, and no activity is started.
        assertEquals("INVALID_URL", dart.call(MAIN, "openExternalUrl", "  ").error);

        assertEquals(true, dart.call(MAIN, "openExternalUrl", "https://example.com/a").value);
        Intent view = shadowOf(dart.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        // With activity checking on, Robolectric throws when no activity can handle the intent, so
        // the open fails with OPEN_URL_FAILED.
        shadowOf(dart.app).checkActivities(true);
        assertEquals("OPEN_URL_FAILED", dart.call(MAIN, "openExternalUrl", "https://example.com/b").error);
    }

    @Test
    public void getAndroidSystemIdGivesTheSecureId() {
        // The secure ANDROID_ID is set in Robolectric's settings store, and the call must return
        // it unchanged.
        Settings.Secure.putString(dart.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", dart.call(MAIN, "getAndroidSystemId", null).value);
    }

    @Test
    public void getAppVersionGivesTheVersionName() {
        assertEquals("1.0.0", dart.call(MAIN, "getAppVersion", null).value);
        // A method the activity channel does not know is answered with notImplemented.
        assertTrue(dart.call(MAIN, "noSuchMethod", null).notImplemented);
    }
}
