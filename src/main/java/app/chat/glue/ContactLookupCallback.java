/*
 * Handles the reply to a contact lookup made for a detected name. On success it refreshes the
 * service's contacts cache, and in every outcome it posts a DetectedNameRunnable to the main
 * handler so the contact tag is bound on the UI thread. The kind passed differs by outcome (0
 * success, 1 not implemented, 2 error), but each kind performs the same binding.
 */
package app.chat.glue;

import android.view.View;

import com.example.chatassistant.FloatingService;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

public final class ContactLookupCallback implements MethodChannel.Result {
    public final FloatingService service;
    public final View view;
    public final String detectedName;
    public final String annotation;

    public ContactLookupCallback(FloatingService service, View view, String detectedName, String annotation) {
        this.service = service;
        this.view = view;
        this.detectedName = detectedName;
        this.annotation = annotation;
    }

    @Override
    public final void notImplemented() {
        FloatingService floatingService = this.service;
        // Posting to the main handler keeps the view update on the UI thread, whichever thread
        // delivers the reply.
        floatingService.mainHandler.post(new DetectedNameRunnable(floatingService, this.view, this.detectedName, this.annotation, 1));
    }

    @Override
    public final void error(String code, String msg, Object detail) {
        Intrinsics.checkNotNullParameter(code, "code");
        FloatingService floatingService = this.service;
        floatingService.mainHandler.post(new DetectedNameRunnable(floatingService, this.view, this.detectedName, this.annotation, 2));
    }

    @Override
    public final void success(Object result) {
        List<Map> list = result instanceof List ? (List) result : null;
        FloatingService floatingService = this.service;
        View view2 = this.view;
        String str = this.detectedName;
        String str2 = this.annotation;
        // Unlike ContactListCallback, the cache is cleared before the type check, so a non-list
        // result leaves it empty rather than stale.
        floatingService.contacts.clear();
        if (list != null) {
            for (Map add : list) {
                floatingService.contacts.add(add);
            }
        }
        floatingService.mainHandler.post(new DetectedNameRunnable(floatingService, view2, str, str2, 0));
    }
}
