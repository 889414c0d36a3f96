package app.chat.glue;

/**
 * Sends a screenshot-channel notification to Flutter: method_id 0 reports the permission was
 * revoked, any other value reports ready.
 */
public final class CapturePermissionTask implements Runnable {
    public final int method_id;
    public final m0.c_2 session;

    public CapturePermissionTask(m0.c_2 session, int method_id) {
        this.method_id = method_id;
        this.session = session;
    }

    @Override public final void run() {
        m0.c_2 engine = session;
        switch (method_id) {
            case 0:
                new C0.j_2(engine.c.h, "com.example.chatassistant/screenshot").J("onCapturePermissionRevoked", null, null);
                break;

            default:
                new C0.j_2(engine.c.h, "com.example.chatassistant/screenshot") .J("onReady", null, null);
                break;
        }
    }
}
