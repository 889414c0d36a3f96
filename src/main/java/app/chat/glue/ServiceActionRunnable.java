/*
 * Runs one service UI action selected by kind, so a single class can be posted to a handler for
 * several different steps.
 */
package app.chat.glue;

import com.example.chatassistant.FloatingService;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceActionRunnable implements Runnable {
    public final int kind;
    public final FloatingService service;

    public ServiceActionRunnable(FloatingService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        FloatingService floatingService = this.service;
        switch (this.kind) {
            // Kind 0 returns the ball to idle, 1 acts as a tap on the ball, 2 and 3 show a prompt
            // to open the app first, and any other value shows the reply view.
            case 0:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                floatingService.showBallIdle();
                return;
            case 1:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                floatingService.onFloatingBallClick();
                return;
            case 2:
                // Kinds 2 and 3 check the service under a different label but otherwise behave the
                // same.
                Intrinsics.checkNotNullParameter((Object) floatingService, "$this_run");
                floatingService.showReplyResult("请先打开应用");
                return;
            case 3:
                Intrinsics.checkNotNullParameter((Object) floatingService, "$this_run");
                floatingService.showReplyResult("请先打开应用");
                return;
            default:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                floatingService.showReplyView();
                return;
        }
    }
}
