package app.chat.toolbar;

import androidx.appcompat.widget.Toolbar;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reacts to menu changes on the Toolbar; does nothing while the overflow menu is showing.
 */
public final class ToolbarMenuPresenter implements j.m_2, i.i_2 {

    /** Toolbar 引用 */
    public final Toolbar toolbar;

    public ToolbarMenuPresenter(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void f(i.k_2 menu) {
        // 溢出菜单正在显示时不处理
        j.j_2 menuView = toolbar.d.v;
        if (menuView != null) {
            i.o_2 overflowItem = menuView.u;
            if (overflowItem != null && overflowItem.b()) {
                return;
            }
        }
        // 列表中不应有元素；若有则抛出异常
        Iterator iterator = ((CopyOnWriteArrayList) toolbar.J.e).iterator();
        // Any element in the list throws, so the list is required to stay empty here.
        if (iterator.hasNext()) {
            Q0.h_2.k(iterator.next());
            throw null;
        }
    }

    @Override
    public void i() {
        // 无需处理
    }
}
