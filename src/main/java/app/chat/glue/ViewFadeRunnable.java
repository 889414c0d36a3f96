/*
 * Fades one entry of a shared list of text views to transparent and then hides it, using a single
 * class for both steps. Kinds 0 and 1 start a 200 ms alpha animation and attach a new
 * ViewFadeRunnable of kind 2 or 3 as its end action. Those kinds set the view to GONE once the
 * fade finishes. The entry is looked up by position each time a runnable runs, not when it is
 * built.
 */
package app.chat.glue;

import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ViewFadeRunnable implements Runnable {
    public final int kind;
    /**
     * Entries must be TextViews. The position must be a valid index, or get throws
     * IndexOutOfBoundsException, and a null entry makes the runnable do nothing.
     */
    public final List copiedViews;
    public final int position;

    public ViewFadeRunnable(List copiedViews, int position, int kind) {
        this.kind = kind;
        this.copiedViews = copiedViews;
        this.position = position;
    }

    @Override
    public final void run() {
        ViewPropertyAnimator viewPropertyAnimator;
        ViewPropertyAnimator viewPropertyAnimator2;
        ViewPropertyAnimator alpha;
        ViewPropertyAnimator alpha2;
        ViewPropertyAnimator withEndAction;
        ViewPropertyAnimator withEndAction2;
        int i = this.position;
        List list = this.copiedViews;
        // Kinds 0 and 1 fade the view out, then hide it through kinds 2 and 3.
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(list, "$copiedViews");
                TextView textView = (TextView) list.get(i);
                if (!(textView == null || (viewPropertyAnimator = textView.animate()) == null || (alpha = viewPropertyAnimator.alpha(0.0f)) == null)) {
                    ViewPropertyAnimator duration = alpha.setDuration(200);
                    // The hiding step is attached as the end action, so the view keeps its layout
                    // space while it fades.
                    if (!(duration == null || (withEndAction = duration.withEndAction(new ViewFadeRunnable(list, i, 2))) == null)) {
                        withEndAction.start();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                Intrinsics.checkNotNullParameter(list, "$copiedViews");
                TextView textView2 = (TextView) list.get(i);
                if (!(textView2 == null || (viewPropertyAnimator2 = textView2.animate()) == null || (alpha2 = viewPropertyAnimator2.alpha(0.0f)) == null)) {
                    ViewPropertyAnimator duration2 = alpha2.setDuration(200);
                    if (!(duration2 == null || (withEndAction2 = duration2.withEndAction(new ViewFadeRunnable(list, i, 3))) == null)) {
                        withEndAction2.start();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                Intrinsics.checkNotNullParameter(list, "$copiedViews");
                TextView textView3 = (TextView) list.get(i);
                if (textView3 != null) {
                    // Visibility 8 is View.GONE, so the faded view also stops taking layout space,
                    // which alpha 0 alone would not do.
                    textView3.setVisibility(8);
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(list, "$copiedViews");
                TextView textView4 = (TextView) list.get(i);
                if (textView4 != null) {
                    textView4.setVisibility(8);
                    return;
                }
                return;
        }
    }
}
