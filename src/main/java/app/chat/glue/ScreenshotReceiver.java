/*
 * Routes three local broadcast actions to a FloatingService. A screenshot success stores the
 * base64 image, switches the reply panel to its requesting state with a preview, and forwards the
 * image to Flutter. An error shows its message as the reply result. A revoked capture permission,
 * as sent by ProjectionStopCallback, closes the floating ball. Null intents, null actions and
 * other actions are ignored.
 */
package app.chat.glue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.example.chatassistant.FloatingService;
import com.example.chatassistant.R;

/**
 * 处理截图广播
 */
public final class ScreenshotReceiver extends BroadcastReceiver {
    public final FloatingService service;
    public ScreenshotReceiver(FloatingService service) {
        this.service = service;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return;

        switch (action) {
            case "com.example.chatassistant.SCREENSHOT_SUCCESS":
                String base64 = intent.getStringExtra("base64");
                // Without the base64 extra the success broadcast is dropped, with no state change
                // and nothing sent to Flutter.
                if (base64 != null) {
                    service.pendingText = base64;

                    if (service.replyView == null) {
                        service.showReplyView();
                    }
                    // Checked again rather than assumed: if replyView is still null after
                    // showReplyView, the view updates are skipped but the image is still sent
                    // below.
                    if (service.replyView != null) {
                        // 切换到 requesting 阶段，其余状态隐藏
                        LinearLayout requestingState = service.replyView.findViewById(R.id.requestingState);
                        if (requestingState != null) requestingState.setVisibility(View.VISIBLE);
                        LinearLayout idleState = service.replyView.findViewById(R.id.idleState);
                        if (idleState != null) idleState.setVisibility(View.GONE);
                        LinearLayout resultState = service.replyView.findViewById(R.id.resultState);
                        if (resultState != null) resultState.setVisibility(View.GONE);
                        LinearLayout loadingState = service.replyView.findViewById(R.id.loadingState);
                        if (loadingState != null) loadingState.setVisibility(View.GONE);

                        TextView alertText = service.replyView.findViewById(R.id.tv_request_hint);
                        if (alertText != null) alertText.setText("正在理解截图内容");

                        try {
                            // Base64.decode throws IllegalArgumentException on malformed input,
                            // which the catch turns into a hidden preview card.
                            byte[] imageBytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
                            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            CardView previewCard = service.replyView.findViewById(R.id.card_screenshot_preview);
                            if (previewCard != null) previewCard.setVisibility(View.VISIBLE);
                            ImageView previewImage = service.replyView.findViewById(R.id.img_screenshot_preview);
                            if (previewImage != null) previewImage.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            CardView previewCard = service.replyView.findViewById(R.id.card_screenshot_preview);
                            if (previewCard != null) previewCard.setVisibility(View.GONE);
                        }
                    }

                    // Sent with the current roleIndex whether or not the preview could be shown.
                    service.sendScreenshotToFlutter(base64, service.roleIndex);
                }
                break;

            case "com.example.chatassistant.SCREENSHOT_ERROR":
                String error = intent.getStringExtra("error");
                // A missing error extra falls back to the default failure text.
                service.showReplyResult(error != null ? error : "截图失败");
                break;

            case "com.example.chatassistant.CAPTURE_PERMISSION_REVOKED":
                Log.d("FloatingService", "录屏权限被撤销，自动关闭悬浮球");
                // Clears the busy flag along with hiding the ball, so the service does not keep a
                // request marked in progress after closing.
                service.isProcessingRequest = false;
                service.hideFloatingBall();  // 权限失效 → 完全关闭悬浮球
                break;
        }
    }
}
