/*
 * Closes one of two manual-input panels in the FloatingService overlay when clicked. Each branch
 * hides the soft keyboard using the input field's window token, hides the panel, and brings back
 * the sections it covered. The payload's expected type depends on mode: a TextView for the tag
 * panel, a String for the viewpoint panel. Each branch ends by calling setInputFocusable(false) on
 * the service.
 */
package app.chat.glue

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.example.chatassistant.FloatingService
import com.example.chatassistant.R

// Modes 0 and 1 close the manual tag panel, any other mode closes the manual viewpoint panel.
class PanelCloseListener(val rootView: View, val service: FloatingService, val payload: Any?, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // Modes 0 and 1 run the same steps, so a change to one should be made to both.
        when (mode) {
            0 -> {
                // If the field is missing, et is null and a null token is passed to
                // hideSoftInputFromWindow.
                val et = rootView.findViewById<EditText>(R.id.et_tag_input)
                (service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(et?.windowToken, 0)
                // The tag panel is removed and contact selection plus main content come back.
                rootView.findViewById<LinearLayout?>(R.id.ll_manual_tag_input)?.visibility = View.GONE
                rootView.findViewById<LinearLayout?>(R.id.ll_contact_selection)?.visibility = View.VISIBLE
                rootView.findViewById<LinearLayout?>(R.id.ll_main_content)?.visibility = View.VISIBLE
                (payload as TextView?)?.visibility = View.VISIBLE
                service.setInputFocusable(false)
            }
            1 -> {
                val et = rootView.findViewById<EditText>(R.id.et_tag_input)
                (service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(et?.windowToken, 0)
                rootView.findViewById<LinearLayout?>(R.id.ll_manual_tag_input)?.visibility = View.GONE
                rootView.findViewById<LinearLayout?>(R.id.ll_contact_selection)?.visibility = View.VISIBLE
                rootView.findViewById<LinearLayout?>(R.id.ll_main_content)?.visibility = View.VISIBLE
                (payload as TextView?)?.visibility = View.VISIBLE
                service.setInputFocusable(false)
            }
            else -> {
                // Unlike the tag panel, contact selection is not shown again here.
                val et = rootView.findViewById<EditText>(R.id.et_viewpoint_input)
                (service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(et?.windowToken, 0)
                rootView.findViewById<LinearLayout?>(R.id.ll_manual_viewpoint_input)?.visibility = View.GONE
                rootView.findViewById<LinearLayout?>(R.id.ll_main_content)?.visibility = View.VISIBLE
                rootView.findViewById<TextView?>(R.id.tv_current_viewpoint)?.visibility = when {
                    // The payload must be a String or null, or the cast throws. For example, null
                    // or "" hides the viewpoint label, while any non-empty text shows it.
                    !(payload as String?).isNullOrEmpty() -> View.VISIBLE
                    else -> View.GONE
                }
                // The viewpoint input is cleared on close, while the tag branches leave
                // et_tag_input's text in place.
                rootView.findViewById<EditText?>(R.id.et_viewpoint_input)?.text?.clear()
                service.setInputFocusable(false)
            }
        }
    }
}
