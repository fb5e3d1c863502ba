/*
 * Keeps the screens' ad area empty: showBanner removes every child view of a non-null layout, and
 * refresh does nothing, so reloadAds changes nothing on screen.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network. The screens name the network "none", so no ad is ever loaded or shown:
 * the ad area stays empty and hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout layout) {
        if (layout != null)
            layout.removeAllViews();
    }

    public static void refresh() {
    }
}
