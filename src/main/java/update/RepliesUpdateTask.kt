package update

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.chat.glue.ContactLookupCallback
import app.chat.glue.OverlayClickListener
import com.example.chatassistant.FloatingService
import com.example.chatassistant.R
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

/**
 * Shows the replies from Dart in the panel, a batch at a time, with the refresh label, the own-idea
 * controls and, when Dart detected a contact, the contact tag.
 */
class RepliesUpdateTask(val replies: ArrayList<String>?, val detectedContact: Map<*, *>?, val service: FloatingService, val kind: Int) : Runnable {
    override fun run() {
        // The request is over, so the next tap or regenerate may start another.
        service.isProcessingRequest = false
        if (service.replyView == null) service.showReplyView()
        val view = service.replyView ?: return
        view.findViewById<LinearLayout>(R.id.requestingState)?.visibility = View.GONE
        service.suggestions = replies ?: arrayListOf()
        service.currentBatch = 0
        service.showSuggestionPage(view)
        view.findViewById<TextView>(R.id.tv_refresh_batch)?.apply {
            visibility = View.VISIBLE
            setOnClickListener(OverlayClickListener(0, view, service))
        }
        // 我有想法：打开输入行，发送后按输入重新生成
        view.findViewById<CardView>(R.id.btn_ai_refresh)?.apply {
            visibility = View.VISIBLE
            setOnClickListener(OverlayClickListener(view, service))
        }
        view.findViewById<LinearLayout>(R.id.btn_process)?.apply {
            visibility = View.VISIBLE
            setOnClickListener(OverlayClickListener(2, view, service))
        }
        // The tag is bound by the lookup's callback, whatever Dart answers.
        val name = detectedContact?.get("name") as? String
        if (name.isNullOrEmpty()) return
        val relationship = detectedContact["relationship"]?.toString() ?: ""
        FlutterEngineCache.getInstance().get("main_engine")?.let {
            MethodChannel(it.dartExecutor.binaryMessenger, "com.example.chatassistant/floating")
                .invokeMethod("getContactList", null, ContactLookupCallback(service, view, name, relationship))
        }
    }
}
