package nl.aldatia.apps;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app. No ad is ever loaded: the banner's
 * place is hidden, so the screens lay out as they do without an ad.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(android.view.View.GONE);
        }
    }

    /** The ad network would reload its banner here; with no network there is nothing to do. */
    static void onActivityRestart() {
    }
}
