/*
 * Runs one deferred action chosen by the integer kind, casting target and argument to the types
 * that kind expects. A mismatch throws ClassCastException. Kind 0 schedules an install task on the
 * main looper, kind 1 feeds a listener, and kind 2 toggles the chat menu overlay after a long
 * press. Kind 2 then chains a kind 3 task to raise the keyboard. Kinds 4 and 5 show a reply or a
 * toast, and any other kind delivers a typeface to a font callback.
 */
package R

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.core.os.HandlerCompat
import androidx.profileinstaller.ProfileInstallerInitializer

import app.chat.glue.OverlayClickListener
import app.chat.glue.ServiceClickListener

import com.example.chatassistant.FloatingService
import com.example.chatassistant.R
import com.example.chatassistant.ScreenCaptureService

import layout.LayoutInfo
import window.LayoutInfoListener
import runtime.LongPressFlag

import java.util.Random

/**
 * Runnable that performs one of several deferred actions, selected by [kind],
 * on [target] with an optional [argument].
 */
class DispatchTask(val kind: Int, val target: Any?, val argument: Any?) : Runnable {

    override fun run() {
        when (this.kind) {
            0 -> {
                val profileInstallerInitializer = this.target as ProfileInstallerInitializer
                // From API 28 the handler posts asynchronous messages, which are not held back by
                // synchronization barriers on the main looper.
                val handler = if (Build.VERSION.SDK_INT >= 28) HandlerCompat.createAsync(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
                // nextInt(1000) gives 0 to 999, so the delay below is 5000 to 5999 ms; for
                // example, 250 yields 5250 ms.
                val nextInt = Random().nextInt(Math.max(1000, 1))
                // The argument must be a Context; the task is created with kind 0.
                handler.postDelayed(
                    DelayedInstallTask(
                        this.argument as Context,
                        0
                    ),
                    (nextInt + 5000).toLong()
                )
            }
            1 -> {
                val layoutInfoListener = this.target as LayoutInfoListener
                // The argument must be a LayoutInfo and goes straight to the listener's consumer.
                layoutInfoListener.consumer.accept(this.argument as LayoutInfo)
            }
            2 -> {
                val flag = this.target as LongPressFlag
                val argument = this.argument as FloatingService
                // The long press is recorded on the shared flag before any early return below.
                flag.triggered = true
                Log.d("FloatingService", "长按触发!")
                // The ball scales to 1.15x over 100 ms; safe calls skip this when there is no
                // floating view.
                argument.floatingView?.animate()?.scaleX(1.15f)?.scaleY(1.15f)?.setDuration(100)?.start()
                Log.d("FloatingService", "onFloatingBallLongPress: menuView=" + argument.menuView + ", replyView=" + argument.replyView)
                // Any reply view is always cleared first. An open menu is then closed and the
                // method returns, so repeated long presses toggle the menu.
                argument.removeReplyView()
                if (argument.menuView != null) {
                    argument.removeMenuView()
                    return
                }
                // No menu is opened while isProcessingRequest is true.
                if (argument.menuView != null || argument.isProcessingRequest) {
                    return
                }
                // The menu is inflated with no parent because it is added as its own overlay
                // window.
                argument.menuView = LayoutInflater.from(argument).inflate(R.layout.chat_menu, null)
                // Width is 88% of the screen (e.g. 1080 px gives 950); touches outside the menu
                // still reach the windows below.
                val menuParams = WindowManager.LayoutParams(
                    (argument.screenWidth * 0.88).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
                )
                menuParams.gravity = Gravity.CENTER
                // The menu is resized when the keyboard opens.
                menuParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                // With a null windowManager the menu is inflated but never shown, though its
                // listeners are still wired below.
                if (argument.windowManager != null) {
                    argument.windowManager?.addView(argument.menuView, menuParams)
                }
                val menuView = argument.menuView
                if (menuView != null) {
                    val chatInput = menuView.findViewById<EditText>(R.id.chat_input)
                    val screenAnalyze = menuView.findViewById<TextView>(R.id.chat_screen_analyze)
                    if (screenAnalyze != null) {
                        // Screen analysis goes through ServiceClickListener kind 0, and send goes
                        // through OverlayClickListener kind 3, which is given the input field and
                        // the service.
                        screenAnalyze.setOnClickListener(ServiceClickListener(argument, 0))
                    }
                    val sendText = menuView.findViewById<TextView>(R.id.chat_send)
                    if (sendText != null) {
                        sendText.setOnClickListener(OverlayClickListener(3, chatInput, argument))
                    }
                    // The field must be focused before the delayed kind 3 task calls showSoftInput
                    // on it.
                    chatInput.requestFocus()
                    // Show the keyboard once the overlay has been laid out
                    chatInput.postDelayed(DispatchTask(3, argument, chatInput), 180L)
                }
            }
            3 -> {
                val service = this.target as FloatingService
                val inputMethodManager = service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The keyboard is asked for implicitly rather than forced.
                inputMethodManager.showSoftInput(this.argument as EditText, InputMethodManager.SHOW_IMPLICIT)
            }
            4 -> {
                val service = this.target as FloatingService
                // The argument must be a String.
                service.showReplyResult(this.argument as String)
            }
            5 -> {
                val captureService = this.target as ScreenCaptureService
                // The capture service serves as the toast's Context.
                Toast.makeText(captureService, this.argument as String, Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Every kind outside 0 to 5 lands here, so the target must then be a FontCallback
                // and the argument a Typeface.
                val fontCallback = this.target as ResourcesCompat.FontCallback
                val typeface = this.argument as Typeface
                fontCallback.onFontRetrieved(typeface)
            }
        }
    }
}
