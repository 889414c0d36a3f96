/*
 * Forwards a back gesture to one of two targets chosen by kind. A kind of 0 runs target as a
 * Runnable, and any other value calls onBackPressed on it as a FlutterActivity; a mismatched
 * target throws ClassCastException.
 */
package app.chat.toolbar;

import android.window.OnBackInvokedCallback;

import io.flutter.embedding.android.FlutterActivity;

public final class BackInvokedForwarder implements OnBackInvokedCallback {
    public final int kind;
    public final Object target;

    public BackInvokedForwarder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void onBackInvoked() {
        switch (kind) {
            case 0:
                ((Runnable) target).run();
                break;

            default:
                ((FlutterActivity) target).onBackPressed();
                break;

        }
    }
}
