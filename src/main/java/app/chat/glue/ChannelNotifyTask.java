/*
 * Runnable that performs one of two deferred actions on an untyped owner, chosen by method_id.
 * With 0 the owner must be a ScreenCaptureService and it captures frame value + 1. Otherwise the
 * owner must be a MethodChannel and it reports a system UI change flag derived from value.
 */
package app.chat.glue;

import com.example.chatassistant.ScreenCaptureService;

import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;

public final class ChannelNotifyTask implements Runnable {
    public final int method_id;
    public final Object owner;
    public final int value;

    public ChannelNotifyTask(Object owner, int value, int method_id) {
        this.method_id = method_id;
        this.owner = owner;
        this.value = value;
    }

    @Override public final void run() {
        Object owner = this.owner;
        int value = this .value;
        switch (method_id) {
            case 0:
                ScreenCaptureService service = (ScreenCaptureService) owner;
                service.captureFrame(value + 1);
                break;

            default:
                MethodChannel channel = (MethodChannel) owner;
                // Only bit 0b100 matters: value 3 sends true, while value 4 or 6 sends false.
                if ((value & 0b100) == 0) {
                    List args = Arrays.asList(true);
                    channel.invokeMethod("SystemChrome.systemUIChange", args, null);
                } else {
                    List args2 = Arrays.asList(false);
                    channel.invokeMethod("SystemChrome.systemUIChange", args2, null);
                }

                break;

        }
    }
}
