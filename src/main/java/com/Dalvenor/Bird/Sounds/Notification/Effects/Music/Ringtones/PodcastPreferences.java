/*
 * Reads which audio source mode the podcast settings hold from the private "PodcastPreferences"
 * shared preferences.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/** The user's podcast settings. */
public class PodcastPreferences {
    /**
     * An unset value gives STREAM. A stored string that is not an AudioSourceMode constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static AudioSourceMode getSourceMode(Context context) {
        return AudioSourceMode.valueOf(context.getSharedPreferences("PodcastPreferences", 0)
                .getString("SOURCE_MODE", AudioSourceMode.STREAM.name()));
    }
}
