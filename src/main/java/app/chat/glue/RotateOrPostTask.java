/*
 * Runnable with two modes fixed by the constructor used. The three-argument form drives a
 * self-rescheduling ball-icon spin on the service's main handler. The no-argument form calls a
 * Callable held in target on the calling thread and posts its result to a Consumer (state) via a
 * Handler (view). Those fields must be assigned before run.
 */
package app.chat.glue;

import android.os.Handler;
import android.widget.ImageView;

import androidx.core.util.Consumer;

import com.example.chatassistant.FloatingService;

import kotlin.jvm.internal.Ref;

import java.util.concurrent.Callable;

public final class RotateOrPostTask implements Runnable {
    public final int call_run;
    public Object target;
    public Object state;
    public Object view;

    public RotateOrPostTask() {
        this.call_run = 1;
    }

    public RotateOrPostTask(FloatingService service, Ref.FloatRef rotationState, ImageView ballIcon) {
        this.call_run = 0;
        this.target = service;
        this.state = rotationState;
        this.view = ballIcon;
    }

    @Override
    public final void run() {
        switch (call_run) {
            case 1:
                // 执行任务，再把结果投递到 Handler 所在线程
                Object result = null;
                try {
                    result = ((Callable) this.target).call();
                } catch (Exception e) {
                    // 出错时以 null 作为结果
                }
                Consumer consumer = (Consumer) this.state;
                // result is reassigned inside the try, so the lambda needs an effectively final
                // copy; an exception hands the consumer null.
                Object called = result;
                ((Handler)this.view).post(() -> consumer.accept(called));

                break;

            case 0:

                FloatingService service = (FloatingService) this.target;
                // This check is the only exit from the animation loop, since nothing is posted
                // again after it returns.
                if (!service.ballGlowActive || service.floatingView == null) {
                    return;
                }
                Ref.FloatRef rotation = (Ref.FloatRef) this.state;

                rotation.element += 1.5f;
                // 1.5 divides 360, so the angle hits exactly 360 after 240 ticks and resets; one
                // full turn takes about 240 × 16 ms = 3.84 s.
                if (rotation.element >= 360f) rotation.element = 0f;
                ImageView ballIcon = (ImageView) this.view;
                if (ballIcon != null) {
                    ballIcon.setRotation(rotation.element);
                }
                // 用 Handler 延迟 ~16ms 发下一帧，每秒 ~60fps
                service.mainHandler.postDelayed(this, 16);

                break;

        }
    }
}
