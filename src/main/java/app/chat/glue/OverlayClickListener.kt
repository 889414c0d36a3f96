/*
 * Handles taps on the floating overlay, with one type code per action: paging or re-requesting
 * (0), revealing the input row (1), submitting typed input (2), and saving a prompt and closing
 * the menu (any other). Types 0 and 2 refuse to start while the service's isProcessingRequest is
 * set, and set it themselves before sending. All actions read and write shared state on
 * FloatingService.
 */
package app.chat.glue

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.example.chatassistant.FloatingService
import com.example.chatassistant.R
import io.flutter.embedding.engine.FlutterEngineCache

class OverlayClickListener(val type: Int, val view: View, val service: FloatingService) :
    View.OnClickListener {

    // Type 1: 显示输入行
    constructor(view: View, service: FloatingService) : this(1, view, service)

    override fun onClick(v: View?) {
        when (type) {
            0 -> { // 分页翻页 / 重新请求
                if (service.isProcessingRequest) {
                    Toast.makeText(service, "正在处理上一条请求，请稍候", Toast.LENGTH_SHORT).show()
                    return
                }
                // Ceiling division: 7 suggestions with pageSize 3 give (7 + 2) / 3 = 3 pages, so
                // batches 0 to 2 are shown before a further tap re-requests.
                val totalPages = (service.suggestions.size + service.pageSize - 1) / service.pageSize
                val nextPage = service.currentBatch + 1
                if (nextPage < totalPages) {
                    service.currentBatch = nextPage
                    service.showSuggestionPage(view)
                } else {
                    val screenshotText = service.pendingText
                    // Without pending screenshot text, a tap on the last page does nothing and
                    // leaves the flag unset.
                    if (screenshotText != null) {
                        service.isProcessingRequest = true
                        FloatingService.resetReplyViews(view)
                        service.sendScreenshotToFlutter(screenshotText, service.roleIndex)
                    }
                }
            }
            1 -> { // 隐藏快捷操作与回复，显示输入行
                val quickActionLayout = view.findViewById<LinearLayout>(R.id.quick_action_layout)
                quickActionLayout?.visibility = View.GONE
                val replyLayout = view.findViewById<TextView>(R.id.reply_layout)
                replyLayout?.visibility = View.GONE
                val inputRow = view.findViewById<LinearLayout>(R.id.input_row)
                inputRow?.visibility = View.VISIBLE

                service.setInputFocusable(true)
                // Focus is requested 200 ms after the window becomes focusable.
                service.mainHandler.postDelayed(FocusInputRunnable(0, view, service), 200)
            }
            2 -> { // 提交输入并重新生成
                if (service.isProcessingRequest) {
                    Toast.makeText(service, "正在处理上一条请求，请稍候", Toast.LENGTH_SHORT).show()
                    return
                }
                val userInputEt = view.findViewById<android.widget.EditText>(R.id.user_input)
                val userInput = userInputEt?.text?.toString()?.let { it.trim() }
                val screenshotText = service.pendingText
                // Blank or whitespace-only input, or missing screenshot text, is rejected before
                // the flag is set, so the user can retry.
                if (userInput.isNullOrEmpty() || screenshotText == null) {
                    Toast.makeText(service, "请输入你的想法", Toast.LENGTH_SHORT).show()
                    return
                }
                service.isProcessingRequest = true
                view.findViewById<android.widget.EditText>(R.id.user_input)?.text?.clear()
                service.setInputFocusable(false)
                FloatingService.resetReplyViews(view)

                // The input, role and text are captured into locals before posting, so later
                // changes to roleIndex do not reach the queued regeneration.
                val delayPromptSnapshot = userInput
                val roleSnapshot = service.roleIndex
                val handler = service.mainHandler
                val textSnapshot = screenshotText
                try {
                    // When no engine is cached under "main_engine", a ServiceActionRunnable of
                    // type 2 is posted instead of the regeneration.
                    val engine = FlutterEngineCache.getInstance().get("main_engine")
                    if (engine != null) {
                        handler.post(
                            ScreenshotRegenerateRunnable(
                                textSnapshot, roleSnapshot, delayPromptSnapshot, engine, 0
                            )
                        )
                    } else {
                        handler.post(ServiceActionRunnable(service, 2))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // An exception from the lookup or the posting is printed and then passed to a
                    // SendErrorRunnable on the main handler.
                    handler.post(SendErrorRunnable(service, e, 0))
                }
            }
            else -> { // 保存输入框内容并关闭菜单
                // The view given to this listener must be an EditText, or the cast throws
                // ClassCastException.
                val editText = view as android.widget.EditText
                service.pendingPrompt = editText.text.toString().trim()
                val imm = service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.windowToken, 0)
                service.removeMenuView()
                // The prompt is saved before the menu is removed, and ServiceActionRunnable type 1
                // runs 550 ms later.
                service.mainHandler.postDelayed(ServiceActionRunnable(service, 1), 550L)
            }
        }
    }
}
