/*
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ad, and leaves
 * the ad container empty.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void hideAd() {
    }
}
