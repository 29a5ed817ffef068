/*
 * Gives every screen one creation sequence: onCreate sets the layout, then the title, then ads,
 * but only when shouldShowAds agrees, and onPostCreate colours the screen afterwards. The options
 * menu lists the other entries of getActivityClasses. Each entry's item id encodes the class's
 * index, and onOptionsItemSelected decodes that id to start the chosen class. Retained state goes
 * through onRetainCustomNonConfigurationInstance, which screens override.
 */
package nl.aldatia.apps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it lays a screen out, titles it, colours it from the theme,
 * loads ads where the screen allows them, and offers the app's other screens in the options
 * menu.
 */
public abstract class AndromoActivity extends Activity {

    /** Menu item ids of the other screens: SCREEN_MENU_ID + their place in getActivityClasses. */
    static final int SCREEN_MENU_ID = Menu.FIRST + 1000;

    /**
     * Decides whether the app may show ads: only with an ad network named, so "none" shows none.
     */
    public static class AppRater {

        /**
         * False for null, for an empty name and for "none"; any other text enables ads. The
         * context is not consulted.
         */
        public boolean isEnabled(Context context, String adNetwork) {
            return adNetwork != null && adNetwork.length() > 0 && !"none".equals(adNetwork);
        }
    }

    /** The class names of the app's screens, this one among them. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /**
     * Colours the screen: primaryColor for the controls' background, -1 to leave it; accentColor
     * for the icons and texts, -1 to take them from the theme's toolbar_theme style.
     */
    protected abstract void setThemeColors(int primaryColor, int accentColor);

    protected abstract boolean shouldShowAds();

    /** Sets the screen's content view. */
    protected abstract void initLayout();

    /** Loads the screen's ads; screens that show ads add their banners. */
    public void loadAds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the title and the ads, so both act on a screen that is
        // already laid out.
        initLayout();
        setTitle(getActivityTitle());
        if (shouldShowAds()) {
            loadAds();
        }
    }

    /**
     * The theme's colours are applied once the screen's own onCreate has inflated its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A result of 0 is passed on as -1, which leaves the background as it is. The accent is
        // always -1, so texts and icons always come from the theme's style.
        int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        setThemeColors(primaryColor != 0 ? primaryColor : -1, -1);
    }

    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Adds an item for each of the app's other screens, labelled as the manifest labels it.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // This overrides nothing, so it runs only when a screen calls it from its own
        // onCreateOptionsMenu.
        String[] classes = getActivityClasses();
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classes.length; i++) {
            // The current screen gets no item, but i still counts it, so each id stays tied to the
            // class's place in the array.
            if (classes[i].equals(getClass().getName())) {
                continue;
            }
            CharSequence label = classes[i];
            try {
                label = packageManager.getActivityInfo(new ComponentName(this, classes[i]), 0)
                        .loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the class name stands for the label
            }
            // Example: with Menu.FIRST at 1, the class at index 2 gets id 1003, which
            // onOptionsItemSelected turns back into 2.
            menu.add(Menu.NONE, SCREEN_MENU_ID + i, Menu.CATEGORY_SECONDARY, label);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] classes = getActivityClasses();
        // Ids below SCREEN_MENU_ID come out negative and go to super, as do ids past the array's
        // end.
        int index = item.getItemId() - SCREEN_MENU_ID;
        if (index >= 0 && index < classes.length) {
            // setClassName with a context resolves the class name within this app's package.
            startActivity(new Intent().setClassName(this, classes[index]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * What a screen keeps across a configuration change; the screens mark the change here.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework's retain hook hands over whatever the screen's own method returns, which
        // is null by default.
        return onRetainCustomNonConfigurationInstance();
    }
}
