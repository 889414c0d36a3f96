package app.chat.glue;

import com.example.chatassistant.ScreenCaptureService;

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
                // Schedules the next capture attempt with the counter incremented by one.
                service.captureFrame(value + 1);
                break;

            default:
                io.flutter.plugin.platform.d_2 holder = ((io.flutter.plugin.platform.c_2) owner).b;
                // Bit 0b100 of the value decides the flag sent: clear sends true, set sends false.
                if ((value & 0b100) == 0) {
                    C0.o_2 sender = holder.b;
                    List args = Arrays.asList(true);
                    ((C0.j_2) sender.e).J("SystemChrome.systemUIChange", args, null);
                } else {
                    C0.o_2 sender2 = holder.b;
                    List args2 = Arrays.asList(false);
                    ((C0.j_2) sender2.e).J("SystemChrome.systemUIChange", args2, null);
                }

                break;

        }
    }
}
