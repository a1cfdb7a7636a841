/*
 * Hands out increasing request codes from one atomic counter shared across the process.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other caller in this process has been given. */
public class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    static int next() {
        // The first call returns 1 and each later call returns one more. The atomic increment
        // means two threads never receive the same value.
        return last.incrementAndGet();
    }
}
