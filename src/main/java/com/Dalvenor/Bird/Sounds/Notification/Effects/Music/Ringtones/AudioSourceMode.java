/*
 * Names the single playback source, STREAM, that podcast audio can use.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

/** Where podcast audio is played from. */
public enum AudioSourceMode {
    STREAM
}
