/*
 * Handles the confirm tap on the manual contact tag panel in the floating service. It reads and
 * trims the relationship text, hides the keyboard and looks up the detected name in
 * service.contacts. It then posts AnnotationSaveRunnable with the cached "main_engine" to the
 * service's main handler: mode 0 with the contact's id for a known contact, mode 1 without an id
 * for a new one. Only after a save has been queued does it switch the panels back, set the status
 * text, make the window non-focusable and ask the service to fetch the contact list again.
 */
package app.chat.glue

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.example.chatassistant.FloatingService
import com.example.chatassistant.R

import io.flutter.embedding.engine.FlutterEngineCache

class TagContactClickListener(val rootView: View, val service: FloatingService, val detectedName: String, val statusText: TextView?) : View.OnClickListener {
    override fun onClick(view: View) {
        // Trimming means whitespace-only input counts as empty and ends in the warning toast.
        val relationship = rootView.findViewById<EditText?>(R.id.et_tag_input)?.text?.toString()?.trim()
        if (relationship.isNullOrEmpty()) {
            Toast.makeText(service, "\u8bf7\u8f93\u5165\u5173\u7cfb", Toast.LENGTH_SHORT).show()
            return
        }
        (service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(rootView.findViewById<EditText?>(R.id.et_tag_input)?.windowToken, 0)
        // Matches on an exact "name" equality, so when names repeat only the first contact's id is
        // used.
        val contact = service.contacts.firstOrNull { candidate ->
            candidate["name"] == detectedName
        }
        val mainHandler = service.mainHandler
        // A contact without an "id" is treated like an unknown one; an id that is not a String
        // throws ClassCastException.
        val contactId = contact?.get("id") as String?
        var saved = false
        // A known contact gets its tag updated, an unknown one is added.
        if (contactId != null) {
            // The success toast only shows once the update is posted to a cached "main_engine".
            try {
                // saved takes the Boolean from Handler.post, true once the runnable is queued;
                // with no cached engine, or on an exception, it stays false.
                saved = FlutterEngineCache.getInstance().get("main_engine")?.let { eng ->
                    mainHandler.post(AnnotationSaveRunnable(eng, HashMap<String, Any?>().apply {
                        put("id", contactId)
                        put("name", detectedName)
                        put("relationship", relationship)
                    }, 0))
                } ?: false
            } catch(e: Exception) {
                e.printStackTrace()
            }
            if (saved) Toast.makeText(service, "\u5df2\u66f4\u65b0\u6807\u6ce8: $detectedName", Toast.LENGTH_SHORT).show()
        } else {
            try {
                saved = FlutterEngineCache.getInstance().get("main_engine")?.let { eng2 ->
                    mainHandler.post(AnnotationSaveRunnable(eng2, HashMap<String, Any?>().apply {
                        put("name", detectedName)
                        put("relationship", relationship)
                    }, 1))
                } ?: false
            } catch(e2: Exception) {
                e2.printStackTrace()
            }
            if (saved) Toast.makeText(service, "\u5df2\u6807\u6ce8\u8054\u7cfb\u4eba: $detectedName", Toast.LENGTH_SHORT).show()
        }
        // A save that could not be posted keeps the panel open, as an empty input does.
        if (!saved) {
            Toast.makeText(service, "\u6807\u6ce8\u5931\u8d25", Toast.LENGTH_SHORT).show()
            return
        }
        // The manual input row is hidden and the selection and main content rows are shown again.
        rootView.findViewById<LinearLayout?>(R.id.ll_manual_tag_input)?.visibility = View.GONE
        rootView.findViewById<LinearLayout?>(R.id.ll_contact_selection)?.visibility = View.VISIBLE
        rootView.findViewById<LinearLayout?>(R.id.ll_main_content)?.visibility = View.VISIBLE
        statusText?.visibility = View.VISIBLE
        statusText?.text = "\u2691 \u66f4\u65b0\u8054\u7cfb\u4eba\u6807\u6ce8\uff0c\u8ba9\u56de\u590d\u66f4\u61c2\u4f60"
        // The window becomes non-focusable again now that the keyboard is closed.
        service.setInputFocusable(false)
        service.fetchContactList()
    }
}
