/*
 * Receives the contact list returned by a method-channel call and copies it into the service's
 * shared contacts list.
 */
package app.chat.glue;

import com.example.chatassistant.FloatingService;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

public final class ContactListCallback implements MethodChannel.Result {
    public final FloatingService service;

    public ContactListCallback(FloatingService floatingService) {
        this.service = floatingService;
    }

    @Override
    public final void notImplemented() {
    }

    @Override
    public final void error(String code, String msg, Object detail) {
        // Errors and not-implemented replies are ignored, so the previously cached contacts stay
        // in place.
        Intrinsics.checkNotNullParameter(code, "code");
    }

    @Override
    public final void success(Object result) {
        // A result that is not a List leaves the cache untouched, while a List replaces it
        // wholesale, so an empty list empties the cache.
        List<Map> list = result instanceof List ? (List) result : null;
        if (list != null) {
            FloatingService floatingService = this.service;
            floatingService.contacts.clear();
            for (Map add : list) {
                floatingService.contacts.add(add);
            }
        }
    }
}
