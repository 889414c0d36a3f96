/*
 * Click handler that closes one floating panel of the service: kind 0 removes the menu view and
 * any other kind removes the reply view.
 */
package app.chat.glue;

import android.view.View;

import com.example.chatassistant.FloatingService;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceClickListener implements View.OnClickListener {
    public final int kind;
    public final FloatingService service;

    public ServiceClickListener(FloatingService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        FloatingService floatingService = this.service;
        // The clicked view is ignored, and only the kind decides which panel is removed.
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                floatingService.removeMenuView();
                return;
            default:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                floatingService.removeReplyView();
                return;
        }
    }
}
