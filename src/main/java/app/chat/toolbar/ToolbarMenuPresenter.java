package app.chat.toolbar;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

/**
 * Reacts to menu changes on the Toolbar; does nothing while the overflow menu is showing.
 */
public final class ToolbarMenuPresenter implements MenuBuilder.Callback {

    /** Toolbar 引用 */
    public final Toolbar toolbar;

    public ToolbarMenuPresenter(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // 溢出菜单正在显示时不处理
        if (toolbar.isOverflowMenuShowing()) {
            return;
        }
        // Toolbar keeps its menu providers to itself, and this app adds none, so there is
        // nothing more to prepare.
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // 无需处理
        return false;
    }
}
