/*
 * Shows a send-failure message in the service's reply area, made from a fixed prefix and the
 * exception's message; both kinds produce the same text.
 */
package app.chat.glue;

import com.example.chatassistant.FloatingService;

import kotlin.jvm.internal.Intrinsics;

public final class SendErrorRunnable implements Runnable {
    public final int kind;
    public final FloatingService service;
    public final Exception error;

    public SendErrorRunnable(FloatingService floatingService, Exception exc, int kind) {
        this.kind = kind;
        this.service = floatingService;
        this.error = exc;
    }

    @Override
    public final void run() {
        Exception exc = this.error;
        FloatingService floatingService = this.service;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                Intrinsics.checkNotNullParameter((Object) exc, "$e");
                // String concatenation turns a null exception message into the text null rather
                // than throwing.
                floatingService.showReplyResult("发送失败: " + exc.getMessage());
                return;
            default:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                Intrinsics.checkNotNullParameter((Object) exc, "$e");
                floatingService.showReplyResult("发送失败: " + exc.getMessage());
                return;
        }
    }
}
