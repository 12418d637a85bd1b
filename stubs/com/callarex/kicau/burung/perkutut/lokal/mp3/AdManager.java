/*
 * STAND-IN: the app's ad service is not rebuilt here. This class only lets the screen's calls
 * compile and run; it loads no ads and shows nothing.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad service: the screen hands it the layout a banner would go into.
 */
final class AdManager {
    private AdManager() {
    }

    /** Would put a banner into adLayout; does nothing, so the layout stays empty. */
    static void attachBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would load fresh ads; does nothing. */
    static void refresh() {
    }
}
