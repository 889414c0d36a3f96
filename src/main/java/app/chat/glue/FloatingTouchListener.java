/*
 * Turns raw touch events on the floating ball into press feedback, drag moves, a tap or a long
 * press. State that must survive between events (start position, start touch point, and the click
 * and long-press flags) lives in the shared Ref holders passed in. The long-press task is posted
 * to the service's main handler on press and removed once the gesture ends or becomes a drag. A
 * tap reaches onFloatingBallClick only on release, and only if the finger never passed the drag
 * threshold and the long-press flag stayed false.
 */
package app.chat.glue;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;

import com.example.chatassistant.FloatingService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import R.DispatchTask;

public final class FloatingTouchListener implements View.OnTouchListener {
    /**
     * Ball window x at press time; drag positions are computed from this value, not from the
     * previous move.
     */
    public final Ref.IntRef initialX;
    public final FloatingService service;
    public final Ref.IntRef initialY;
    /**
     * Raw screen coordinate of the press, used as the origin for the drag offset.
     */
    public final Ref.FloatRef initialTouchX;
    public final Ref.FloatRef initialTouchY;
    /**
     * True from press until the pointer moves more than 15 px along either axis.
     */
    public final Ref.BooleanRef isClick;
    /**
     * Reset to false on each press; a true value on release suppresses the tap.
     */
    public final Ref.BooleanRef isLongPressTriggered;
    public final Runnable longPressRunnable;

    public FloatingTouchListener(Ref.IntRef intHolder, FloatingService floatingService, Ref.IntRef intHolder2, Ref.FloatRef floatHolder, Ref.FloatRef floatHolder2, Ref.BooleanRef booleanHolder, Ref.BooleanRef booleanHolder2, DispatchTask dispatchTask) {
        this.initialX = intHolder;
        this.service = floatingService;
        this.initialY = intHolder2;
        this.initialTouchX = floatHolder;
        this.initialTouchY = floatHolder2;
        this.isClick = booleanHolder;
        this.isLongPressTriggered = booleanHolder2;
        this.longPressRunnable = dispatchTask;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ViewPropertyAnimator animate, animate2, animate3, animate4;
        ViewPropertyAnimator scaleX, scaleX2, scaleX3, scaleX4;
        ViewPropertyAnimator scaleY, scaleY2, scaleY3, scaleY4;
        ViewPropertyAnimator duration, duration2, duration3, duration4;
        Ref.IntRef intHolder = this.initialX;
        Intrinsics.checkNotNullParameter(intHolder, "$initialX");
        FloatingService floatingService = this.service;
        Intrinsics.checkNotNullParameter(floatingService, "this$0");
        Ref.IntRef intHolder2 = this.initialY;
        Intrinsics.checkNotNullParameter(intHolder2, "$initialY");
        Ref.FloatRef floatHolder = this.initialTouchX;
        Intrinsics.checkNotNullParameter(floatHolder, "$initialTouchX");
        Ref.FloatRef floatHolder2 = this.initialTouchY;
        Intrinsics.checkNotNullParameter(floatHolder2, "$initialTouchY");
        Ref.BooleanRef booleanHolder = this.isClick;
        Intrinsics.checkNotNullParameter(booleanHolder, "$isClick");
        Ref.BooleanRef booleanHolder2 = this.isLongPressTriggered;
        Intrinsics.checkNotNullParameter(booleanHolder2, "$isLongPressTriggered");
        Runnable runnable = this.longPressRunnable;
        Intrinsics.checkNotNullParameter(runnable, "$longPressRunnable");
        int action = motionEvent.getAction();
        Handler handler = floatingService.mainHandler;
        boolean z = false;
        switch (action) {
            case 0:
                // Press: remember the start position, shrink the ball and arm the long press.
                WindowManager.LayoutParams layoutParams = floatingService.ballParams;
                // When the ball has no layout params yet, the start position falls back to 0,0.
                intHolder.element = layoutParams != null ? layoutParams.x : 0;
                intHolder2.element = layoutParams != null ? layoutParams.y : 0;
                floatHolder.element = motionEvent.getRawX();
                floatHolder2.element = motionEvent.getRawY();
                booleanHolder.element = true;
                booleanHolder2.element = false;
                View view2 = floatingService.floatingView;
                // Scaling to 0.92 over 120 ms gives press feedback; the chain stops silently if
                // the view or any animator step is null.
                if (!(view2 == null || (animate4 = view2.animate()) == null || (scaleX4 = animate4.scaleX(0.92f)) == null || (scaleY4 = scaleX4.scaleY(0.92f)) == null || (duration4 = scaleY4.setDuration(120)) == null)) {
                    duration4.start();
                }
                // The long-press task fires after 500 ms unless release, cancel or a drag removes
                // it first.
                handler.postDelayed(runnable, 500);
                break;
            case 1:
                // Removing the pending task on release keeps a short tap from also triggering the
                // long press.
                handler.removeCallbacks(runnable);
                View view3 = floatingService.floatingView;
                if (!(view3 == null || (animate3 = view3.animate()) == null || (scaleX = animate3.scaleX(1.0f)) == null || (scaleY = scaleX.scaleY(1.0f)) == null || (duration = scaleY.setDuration(120)) == null)) {
                    duration.start();
                }
                if (booleanHolder.element && !booleanHolder2.element) {
                    floatingService.onFloatingBallClick();
                }
                break;
            case 2:
                // Offsets are measured from the press point, so each move sets an absolute
                // position rather than adding to the last one.
                float rawX = motionEvent.getRawX() - floatHolder.element;
                float rawY = motionEvent.getRawY() - floatHolder2.element;
                // Moving past the threshold turns the gesture into a drag.
                if (Math.abs(rawX) > 15.0f || Math.abs(rawY) > 15.0f) {
                    // Clearing isClick here lasts for the whole gesture; moving back near the
                    // start does not restore the tap.
                    booleanHolder.element = false;
                    handler.removeCallbacks(runnable);
                    View view4 = floatingService.floatingView;
                    if (!(view4 == null || (animate = view4.animate()) == null || (scaleX2 = animate.scaleX(1.0f)) == null || (scaleY2 = scaleX2.scaleY(1.0f)) == null || (duration2 = scaleY2.setDuration(120)) == null)) {
                        duration2.start();
                    }
                }
                WindowManager.LayoutParams layoutParams2 = floatingService.ballParams;
                if (layoutParams2 != null) {
                    // For example, with the ball at (10, 20), a press at raw (100, 200) and the
                    // pointer now at (130, 205), dx is 30, which passes 15, so the gesture becomes
                    // a drag and the ball moves to (40, 25). Moves under the threshold also
                    // reposition the ball but still count as a tap, and the int cast drops
                    // fractions.
                    layoutParams2.x = intHolder.element + ((int) rawX);
                }
                if (layoutParams2 != null) {
                    layoutParams2.y = intHolder2.element + ((int) rawY);
                }
                ViewManager viewManager = floatingService.windowManager;
                if (viewManager != null) {
                    viewManager.updateViewLayout(floatingService.floatingView, layoutParams2);
                }
                break;
            // A cancelled gesture restores the scale and drops the long press, but it never counts
            // as a tap.
            case 3:
                handler.removeCallbacks(runnable);
                View view5 = floatingService.floatingView;
                if (!(view5 == null || (animate2 = view5.animate()) == null || (scaleX3 = animate2.scaleX(1.0f)) == null || (scaleY3 = scaleX3.scaleY(1.0f)) == null || (duration3 = scaleY3.setDuration(120)) == null)) {
                    duration3.start();
                }
                break;
            default:
                // Other actions return false, so the event is not consumed.
                return z;
        }
        return true;
    }
}
