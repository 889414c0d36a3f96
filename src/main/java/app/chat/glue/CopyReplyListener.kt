/*
 * Copies a reply to the clipboard when its view is clicked, then briefly shows that reply's
 * confirmation view. A private type code set by the constructors decides how the payload is read:
 * 0 reads a list by index, 1 reads a single string. Both paths share the clipboard, toast and
 * fade-in steps. Hiding the confirmation is left to a ViewFadeRunnable posted on the service's
 * main handler.
 */
package app.chat.glue

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import android.widget.Toast
import com.example.chatassistant.FloatingService
import android.view.View

/**
 * The public constructors fix the type, so the payload always matches its cast in onClick; index
 * must be valid for copiedViews and, for type 0, for the reply list, or the click throws
 * IndexOutOfBoundsException.
 */
class CopyReplyListener private constructor(
    val type: Int,
    val service: FloatingService,
    val payload: java.io.Serializable,
    val copiedViews: List<TextView?>,
    val index: Int
) : View.OnClickListener {

    // Type 1: 单个回复文本
    constructor(service: FloatingService, text: String, copiedViews: List<TextView?>, index: Int) :
            this(1, service, text, copiedViews, index)

    // Type 0: 多回复列表
    constructor(service: FloatingService, replies: ArrayList<*>, index: Int, copiedViews: List<TextView?>) :
            this(0, service, replies, copiedViews, index)

    override fun onClick(v: View?) {
        when (type) {
            0 -> { // 复制指定回复
                val replies = payload as ArrayList<*>
                val textToCopy = replies[index] as String
                val clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("AI回复", textToCopy)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(service, "已复制到剪贴板", Toast.LENGTH_SHORT).show()

                // 复制成功动画
                copiedViews[index]?.visibility = View.VISIBLE
                // Resetting alpha to 0 first makes the 150 ms fade-in play again even when the
                // view is still visible from an earlier click.
                copiedViews[index]?.alpha = 0f
                copiedViews[index]?.animate()?.alpha(1f)?.setDuration(150)?.start()
                // The fade runnable runs 1200 ms after the click and gets type 0 here but 1 in the
                // single-reply path.
                service.mainHandler.postDelayed(ViewFadeRunnable(copiedViews, index, 0), 1200)
            }
            else -> { // 复制单个回复
                val textToCopy = payload as String
                val clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("AI回复", textToCopy)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(service, "已复制到剪贴板", Toast.LENGTH_SHORT).show()

                copiedViews[index]?.visibility = View.VISIBLE
                copiedViews[index]?.alpha = 0f
                copiedViews[index]?.animate()?.alpha(1f)?.setDuration(150)?.start()
                service.mainHandler.postDelayed(ViewFadeRunnable(copiedViews, index, 1), 1200)
            }
        }
    }
}
