/*
 * Exercises the floating reply panel under Robolectric. Each test taps the floating ball,
 * broadcasts a screenshot, has the Dart side call showReplies on the floating channel, then reads
 * and clicks views in the panel that results. Clicks go through performClick followed by an idle,
 * so posted work and channel calls finish before the assertions run. What Dart received is checked
 * through dart.received and dart.lastCall, and Dart's answers to native requests are preset in
 * dart.answers.
 */
package com.example.chatassistant;

import static com.example.chatassistant.DartSide.FLOATING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The reply panel (jobs 15-19): replies from Dart, paging, copying, own idea, contact tag. */
@RunWith(RobolectricTestRunner.class)
public class ReplyPanelTest {
    private final DartSide dart = new DartSide();
    /**
     * A fresh test instance shows its own ball, and every helper reads that service's floatingView
     * and replyView.
     */
    private final FloatingService service = dart.showBall();
    private View panel;

    /** A tap on the ball, its screenshot, then Dart's replies. */
    private void replies(int count, Map<String, Object> detectedContact) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap rather than a drag.
        service.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        service.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        LocalBroadcastManager.getInstance(dart.app).sendBroadcast(
            new Intent("com.example.chatassistant.SCREENSHOT_SUCCESS").putExtra("base64", "aGVsbG8="));
        // Idling lets the screenshot broadcast reach its receiver before Dart sends the replies.
        DartSide.idle();
        String[] replies = new String[count];
        for (int i = 0; i < count; i++) replies[i] = "回复" + (i + 1);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("replies", Arrays.asList(replies));
        arguments.put("detectedContact", detectedContact);
        dart.call(FLOATING, "showReplies", arguments);
        // panel is reassigned on every call because a later showReplies can replace the reply
        // view.
        panel = service.replyView;
    }

    private View view(int id) {
        return panel.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        DartSide.idle();
    }

    private int visibleCards() {
        int visible = 0;
        // There are only three card slots, so the result ranges from 0 to 3.
        for (int id : new int[] {R.id.sugg_card_1, R.id.sugg_card_2, R.id.sugg_card_3}) {
            if (view(id).getVisibility() == View.VISIBLE) visible++;
        }
        return visible;
    }

    @Test
    public void repliesComeInBatchesOfThreeAndTheLastBatchRegenerates() {
        // Seven replies in batches of three give pages of 3, 3 and 1. The counter reads 1/3 on the
        // first page, and after two refresh clicks the third page shows only the seventh reply.
        replies(7, null);
        assertEquals(3, visibleCards());
        assertEquals("回复1", text(R.id.tv_sugg_1));
        assertEquals("↻ 换一批 1/3", text(R.id.tv_refresh_batch));

        click(R.id.tv_refresh_batch);
        click(R.id.tv_refresh_batch);
        assertEquals(1, visibleCards());
        assertEquals("回复7", text(R.id.tv_sugg_1));
        assertEquals("↻ 重新生成", text(R.id.tv_refresh_batch));

        // On the last page, refresh asks for a new generation, which sends the screenshot to Dart
        // again; the count of 2 includes the first request made by replies. A second click while
        // that request is pending only shows a toast, so the count stays at 2.
        click(R.id.tv_refresh_batch);
        assertEquals(2, Collections.frequency(dart.received, "onScreenshotWithRole"));
        click(R.id.tv_refresh_batch);
        assertEquals("正在处理上一条请求，请稍候", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Collections.frequency(dart.received, "onScreenshotWithRole"));
    }

    @Test
    public void aTapOnACardCopiesItAndTheHintFades() {
        replies(3, null);
        click(R.id.sugg_card_2);
        ClipboardManager clipboard = dart.app.getSystemService(ClipboardManager.class);
        assertEquals("回复2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.tv_copy_hint_2).getVisibility());

        // The copy hint hides itself on a timer, and 1500 ms of virtual time is enough for it to
        // reach GONE.
        DartSide.idleFor(1500);
        assertEquals(View.GONE, view(R.id.tv_copy_hint_2).getVisibility());
    }

    @Test
    public void ownIdeaRegeneratesWithIt() {
        replies(3, null);
        click(R.id.btn_ai_refresh);
        assertEquals(View.VISIBLE, view(R.id.input_row).getVisibility());

        // With the input row open but empty, processing only shows a toast and sends nothing.
        click(R.id.btn_process);
        assertEquals("请输入你的想法", ShadowToast.getTextOfLatestToast());

        ((EditText) view(R.id.user_input)).setText("说得委婉一点");
        click(R.id.btn_process);
        // The custom regeneration carries both the typed requirement and the base64 of the
        // screenshot that replies broadcast.
        Map<?, ?> call = (Map<?, ?>) dart.lastCall.get("onCustomRegenerate").arguments;
        assertEquals("说得委婉一点", call.get("customRequirement"));
        assertEquals("aGVsbG8=", call.get("base64"));
    }

    /**
     * Opens the tag form, checks that it is prefilled with the detected name, then types the
     * relationship and submits. Callers assert the outcome.
     */
    private void tagContact(String relationship) {
        click(R.id.tv_tag_contact);
        assertEquals(View.VISIBLE, view(R.id.ll_manual_tag_input).getVisibility());
        assertEquals("小王", text(R.id.et_tag_contact_name));
        ((EditText) view(R.id.et_tag_input)).setText(relationship);
        click(R.id.btn_tag_contact);
    }

    @Test
    public void aNewContactIsSavedAndAKnownOneUpdated() {
        // An empty contact list makes the detected name new, so the tag button shows the add label
        // and a submission saves instead of updating.
        dart.answers.put("getContactList", Collections.emptyList());
        replies(3, Collections.singletonMap("name", "小王"));
        assertEquals("⚑ 标注联系人，让回复更懂你", text(R.id.tv_tag_contact));
        // A blank relationship is rejected with a toast before any save is attempted.
        tagContact("  ");
        assertEquals("\u8bf7\u8f93\u5165\u5173\u7cfb", ShadowToast.getTextOfLatestToast());
        FlutterEngine engine = FlutterEngineCache.getInstance().get("main_engine");
        // With the cached engine removed the save fails, and the form stays open for a retry.
        // Putting the engine back lets the next click save.
        FlutterEngineCache.getInstance().put("main_engine", null);
        ((EditText) view(R.id.et_tag_input)).setText("同事");
        click(R.id.btn_tag_contact);
        assertEquals("\u6807\u6ce8\u5931\u8d25", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.ll_manual_tag_input).getVisibility());
        FlutterEngineCache.getInstance().put("main_engine", engine);
        click(R.id.btn_tag_contact);
        Map<?, ?> saved = (Map<?, ?>) dart.lastCall.get("saveContactAnnotation").arguments;
        assertEquals("小王", saved.get("name"));
        assertEquals("同事", saved.get("relationship"));
        assertEquals(View.GONE, view(R.id.ll_manual_tag_input).getVisibility());

        Map<String, Object> known = new HashMap<>();
        known.put("id", "c7");
        known.put("name", "小王");
        known.put("relationship", "同事");
        // Now the name is in the list, so its id c7 is used and the update path runs instead of
        // the save.
        dart.answers.put("getContactList", Collections.singletonList(known));
        int fetches = Collections.frequency(dart.received, "getContactList");
        replies(3, Collections.singletonMap("name", "小王"));
        assertEquals("⚑ 更新联系人标注，让回复更懂你", text(R.id.tv_tag_contact));
        tagContact("老同学");
        Map<?, ?> updated = (Map<?, ?>) dart.lastCall.get("updateContactAnnotation").arguments;
        assertEquals("c7", updated.get("id"));
        assertEquals("老同学", updated.get("relationship"));
        // The list must be fetched at least three more times after the count taken before the
        // second replies call.
        assertTrue(Collections.frequency(dart.received, "getContactList") > fetches + 2);
    }

    @Test
    public void closeAndCancelHideTheTagPanel() {
        replies(3, Collections.singletonMap("name", "小王"));
        // Each of the two buttons is checked on a freshly opened form.
        for (int id : new int[] {R.id.btn_tag_close, R.id.btn_tag_cancel}) {
            click(R.id.tv_tag_contact);
            assertEquals(View.VISIBLE, view(R.id.ll_manual_tag_input).getVisibility());
            click(id);
            assertEquals(View.GONE, view(R.id.ll_manual_tag_input).getVisibility());
        }
    }

    @Test
    public void loadingAndErrorReachThePanelWhichTheCloseButtonRemoves() {
        // showLoading alone, with no tap and no replies, creates the reply view and adds it as a
        // window.
        dart.call(FLOATING, "showLoading", null);
        panel = service.replyView;
        assertTrue(dart.windows().contains(panel));

        // showError with no arguments fills the result text with a default message.
        dart.call(FLOATING, "showError", null);
        assertEquals("\u672a\u77e5\u9519\u8bef", text(R.id.tv_result));

        // Closing removes only the panel, so the other windows counted by dart.windows remain.
        click(R.id.btn_close);
        assertNull(service.replyView);
        assertEquals(2, dart.windows().size());
    }
}
