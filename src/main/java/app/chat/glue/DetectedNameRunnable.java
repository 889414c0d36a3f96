/*
 * Runs on the main handler to bind a contact tag for a detected name onto a view, by calling the
 * service's bindContactTag with the name and annotation. Every kind (0, 1 or any other) makes the
 * identical call, so the kind only records which lookup outcome queued the runnable.
 */
package app.chat.glue;

import android.view.View;

import com.example.chatassistant.FloatingService;

import kotlin.jvm.internal.Intrinsics;

public final class DetectedNameRunnable implements Runnable {
    /**
     * ContactLookupCallback sets this to 0 after success, 1 when the call is not implemented and 2
     * on error.
     */
    public final int kind;
    public final FloatingService service;
    public final View view;
    public final String detectedName;
    /**
     * May be null; it is passed through unchecked, unlike the service, view and name.
     */
    public final String annotation;

    public DetectedNameRunnable(FloatingService service, View view, String detectedName, String annotation, int kind) {
        this.kind = kind;
        this.service = service;
        this.view = view;
        this.detectedName = detectedName;
        this.annotation = annotation;
    }

    @Override
    public final void run() {
        String str = this.annotation;
        String str2 = this.detectedName;
        View view2 = this.view;
        FloatingService floatingService = this.service;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                Intrinsics.checkNotNullParameter((Object) view2, "$view");
                Intrinsics.checkNotNullParameter((Object) str2, "$detectedName");
                // This runnable always passes null as the fourth argument.
                floatingService.bindContactTag(view2, str2, str, null);
                return;
            case 1:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                Intrinsics.checkNotNullParameter((Object) view2, "$view");
                Intrinsics.checkNotNullParameter((Object) str2, "$detectedName");
                floatingService.bindContactTag(view2, str2, str, null);
                return;
            default:
                Intrinsics.checkNotNullParameter((Object) floatingService, "this$0");
                Intrinsics.checkNotNullParameter((Object) view2, "$view");
                Intrinsics.checkNotNullParameter((Object) str2, "$detectedName");
                floatingService.bindContactTag(view2, str2, str, null);
                return;
        }
    }
}
