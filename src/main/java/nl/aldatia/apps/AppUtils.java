/*
 * Looks up the app's name, either from a given string resource or from the application's label.
 */
package nl.aldatia.apps;

import android.content.Context;

/**
 * The app's name, for texts that speak of the app.
 */
final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource id of the app's label.
     */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name, from the given string resource, or the app's label when there is none.
     */
    static String getAppName(Context context, int appNameId) {
        // labelRes is 0 when the label is not a resource, so 0 or less falls back to loading the
        // label through the package manager.
        if (appNameId > 0) {
            return context.getString(appNameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
