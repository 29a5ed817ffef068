package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu item helper that the screens call under this compiled
 * name, which no served library provides. While a refresh runs its menu item is disabled, so it
 * shows as busy and cannot start a second refresh.
 */
public final class g {

    private g() {
    }

    /** A refresh starts on the item. */
    public static void b(MenuItem item) {
        item.setEnabled(false);
    }

    /** The refresh on the item has ended. */
    public static void a(MenuItem item) {
        item.setEnabled(true);
    }
}
