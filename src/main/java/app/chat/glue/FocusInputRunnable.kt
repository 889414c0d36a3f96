/*
 * Moves focus to an input field inside the given view and asks the input method to show the soft
 * keyboard for it. Type 0 targets R.id.user_input and any other type targets R.id.input_content.
 * OverlayClickListener posts type 0 200 ms after it makes the window focusable.
 */
package app.chat.glue

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.example.chatassistant.FloatingService
import com.example.chatassistant.R

class FocusInputRunnable(val type: Int, val view: View, val service: FloatingService) :
    Runnable {
    override fun run() {
        when (type) {
            0 -> { // 输入框自动聚焦
                val userInputEt = view.findViewById<EditText>(R.id.user_input)
                userInputEt?.requestFocus()
                val imm = service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(userInputEt, InputMethodManager.SHOW_FORCED)
            }
            else -> { // 输入内容自动聚焦
                val inputContent = view.findViewById<EditText>(R.id.input_content)
                inputContent?.requestFocus()
                val imm = service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(inputContent, InputMethodManager.SHOW_FORCED)
            }
        }
    }
}
