/*
 * Click listener whose behavior is fixed by its constructor. Built from a Toolbar, it collapses
 * that toolbar's expanded action view on each click; built from a ToolbarWidgetWrapper, it ignores
 * clicks.
 */
package app.chat.toolbar;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.ToolbarWidgetWrapper;

public final class ToolbarClickListener implements View.OnClickListener {

    /** 点击来源对象：Toolbar 或宿主实例 */
    public final Object owner;

    /** 标记值：用于区分两种调用模式 */
    public final int mode;  // 0 = Toolbar 模式, 1 = 宿主模式

    /** Toolbar 构造器 */
    public ToolbarClickListener(Toolbar toolbar) {
        this.owner = toolbar;
        this.mode = 0;
    }

    /** 宿主构造器 */
    public ToolbarClickListener(ToolbarWidgetWrapper host) {
        this.mode = 1;
        this.owner = host;
        host.getContext();
    }

    @Override
    public final void onClick(View v) {
        // Any mode other than 0 falls through with no effect.
        if (mode == 0) {
            // Toolbar 模式：折叠 toolbar 的 ActionView
            Toolbar toolbar = (Toolbar) owner;
            toolbar.collapseActionView();
        }
        // 宿主模式下点击不做任何处理
    }
}
