/*
 * Reacts to the MediaProjection being stopped by tearing down screen capture for a
 * ScreenCaptureService. It clears the shared static permission state and releases the capture
 * surfaces. It then notifies the rest of the app through a local broadcast, an engine-failed
 * notice and a user-visible status message.
 */
package app.chat.glue;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.chatassistant.ScreenCaptureService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final ScreenCaptureService service;

    public ProjectionStopCallback(ScreenCaptureService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        Log.d("ScreenCaptureService", "MediaProjection stopped - 权限被撤销");
        // 清除权限状态
        ScreenCaptureService.resultCode = 0;
        ScreenCaptureService.projectionData = null;
        ScreenCaptureService.projectionReady = false;
        // 清理截屏资源
        if (service.virtualDisplay != null) {
            service.virtualDisplay.release();
        }
        // Fields are nulled even when already null, so a repeated onStop skips release and close
        // instead of releasing twice.
        service.virtualDisplay = null;
        if (service.imageReader != null) {
            service.imageReader.close();
        }
        service.imageReader = null;
        // 通知 FloatingService 权限已被撤销
        Intent intent = new Intent("com.example.chatassistant.CAPTURE_PERMISSION_REVOKED");
        LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(intent);
        service.notifyEngineFailed();
        service.showStatus("录屏权限已关闭，悬浮助手已停止");
    }
}
