/*
 * Names the stages that a playlist load, expansion or save can be in, along with each stage's
 * outcome.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

/** Where the playlist manager's last load, expansion or save stands. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
