// Stand-in for the ad service the screens call: it loads and shows no ads. The real ad network is
// an outside service that is not rebuilt here.
package com.pritafen.arabicmusic;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout (which may be null); shows nothing. */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads after the screen restarts; does nothing. */
    static void resume() {
    }
}
