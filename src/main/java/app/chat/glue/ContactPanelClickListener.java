/*
 * Switches the contact panel from its detected and search state into the edit form when clicked.
 * The form is filled differently for a contact that already has an id and for a new one. The id
 * and relationship arrive through shared Ref holders, so the values read are the ones present at
 * click time, not at construction. After the form is filled, the handler makes the floating window
 * focusable and schedules a FocusInputRunnable to run 200 ms later.
 */
package app.chat.glue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.chatassistant.FloatingService;
import com.example.chatassistant.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ContactPanelClickListener implements View.OnClickListener {
    public final View view;
    public final TextView titleView;
    public final String detectedName;
    /**
     * Holder whose element may be filled after construction; a non-null element marks the contact
     * as already annotated.
     */
    public final Ref.ObjectRef existingContactId;
    /**
     * Holder for the saved relationship text, which prefills the remark field only when an id
     * exists.
     */
    public final Ref.ObjectRef existingContactRelationship;
    /**
     * Remark shown for a new contact; when it is null, the field is blanked instead.
     */
    public final String initialRemark;
    public final FloatingService service;

    public ContactPanelClickListener(View view, TextView titleView, String detectedName, Ref.ObjectRef existingContactId, Ref.ObjectRef existingContactRelationship, String initialRemark, FloatingService service) {
        this.view = view;
        this.titleView = titleView;
        this.detectedName = detectedName;
        this.existingContactId = existingContactId;
        this.existingContactRelationship = existingContactRelationship;
        this.initialRemark = initialRemark;
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        View view2 = this.view;
        // Each captured value is checked at click time, and a null one throws NullPointerException
        // before any view is changed.
        Intrinsics.checkNotNullParameter(view2, "$view");
        String str = this.detectedName;
        Intrinsics.checkNotNullParameter(str, "$detectedName");
        Ref.ObjectRef obj = this.existingContactId;
        Intrinsics.checkNotNullParameter(obj, "$existingContactId");
        Ref.ObjectRef obj2 = this.existingContactRelationship;
        Intrinsics.checkNotNullParameter(obj2, "$existingContactRelationship");
        FloatingService floatingService = this.service;
        Intrinsics.checkNotNullParameter(floatingService, "this$0");
        // Visibility 8 is View.GONE and 0 is View.VISIBLE. Every lookup is null-checked, so a
        // layout that lacks one of these ids just skips that step.
        LinearLayout linearLayout = (LinearLayout) view2.findViewById(R.id.sectionDetected);
        if (linearLayout != null) {
            linearLayout.setVisibility(8);
        }
        LinearLayout linearLayout2 = (LinearLayout) view2.findViewById(R.id.sectionSearchResults);
        if (linearLayout2 != null) {
            linearLayout2.setVisibility(8);
        }
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setVisibility(8);
        }
        LinearLayout linearLayout3 = (LinearLayout) view2.findViewById(R.id.sectionEdit);
        if (linearLayout3 != null) {
            linearLayout3.setVisibility(0);
        }
        TextView textView2 = (TextView) view2.findViewById(R.id.editName);
        if (textView2 != null) {
            textView2.setText(str);
        }
        // An existing contact id means the contact was annotated before.
        Object contactId = obj.element;
        if (contactId != null) {
            TextView textView3 = (TextView) view2.findViewById(R.id.editStatus);
            if (textView3 != null) {
                // Existing-contact branch: the status text says the contact is already annotated
                // and its relationship can be changed, the id row is shown, and the save button
                // reads as an update.
                textView3.setText("该联系人已标注，可修改关系");
            }
            TextView textView4 = (TextView) view2.findViewById(R.id.editContactId);
            if (textView4 != null) {
                textView4.setVisibility(0);
            }
            TextView textView5 = (TextView) view2.findViewById(R.id.editStatusDesc);
            if (textView5 != null) {
                textView5.setText("修改关系后保存，AI会据此调整回复风格");
            }
            TextView textView6 = (TextView) view2.findViewById(R.id.btnSaveAnnotation);
            if (textView6 != null) {
                textView6.setText("更新标注");
            }
            EditText editText = (EditText) view2.findViewById(R.id.etEditRemark);
            if (editText != null) {
                // A null stored relationship shows as an empty field rather than as the text null.
                String str3 = (String) obj2.element;
                if (str3 == null) {
                    str3 = "";
                }
                editText.setText(str3);
            }
        } else {
            // New-contact branch: the id row is hidden, the save button is labelled as a first
            // save, and the remark is prefilled from initialRemark.
            TextView textView7 = (TextView) view2.findViewById(R.id.editStatus);
            if (textView7 != null) {
                textView7.setText("🤖 AI识别到新联系人");
            }
            TextView textView8 = (TextView) view2.findViewById(R.id.editContactId);
            if (textView8 != null) {
                textView8.setVisibility(8);
            }
            TextView textView9 = (TextView) view2.findViewById(R.id.editStatusDesc);
            if (textView9 != null) {
                textView9.setText("保存后，AI会根据此关系调整回复风格");
            }
            TextView textView10 = (TextView) view2.findViewById(R.id.btnSaveAnnotation);
            if (textView10 != null) {
                textView10.setText("保存标注");
            }
            EditText editText2 = (EditText) view2.findViewById(R.id.etEditRemark);
            if (editText2 != null) {
                String str4 = this.initialRemark;
                if (str4 == null) {
                    str4 = "";
                }
                editText2.setText(str4);
            }
        }
        floatingService.setInputFocusable(true);
        // The window is made focusable before the focus task is queued, so it is already focusable
        // when the task runs 200 ms later.
        floatingService.mainHandler.postDelayed(new FocusInputRunnable(1, view2, floatingService), 200);
    }
}
