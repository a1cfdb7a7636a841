/*
 * Compares with equals, treating two nulls as equal and null against non-null as unequal.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

/** Null-safe equality. */
public class ObjectEquals {
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
