/*
 * Checks that the main screen opens with its action bar title and every playback control, with the
 * controls held in a LinearLayout. It then destroys both that screen and a second one that is
 * stopped right after start. It expects no service connection to stay bound on the host's
 * application.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void screenOpensWithItsControlsAndTitle() {
        AndroidHost host = new AndroidHost();
        ActivityController<Audio470568> controller = host.launch();
        Audio470568 activity = controller.get();

        assertEquals("Bird Sounds", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.seekbar,
                R.id.indicator_shuffle, R.id.indicator_repeat, R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertNotNull(activity.findViewById(id));
        }

        // A screen left before its services connect lets its bindings go too.
        controller.pause().stop().destroy();
        // This screen is stopped right after it starts, before any pending binding has had a
        // chance to connect, so the check that follows covers the early teardown as well as the
        // full one.
        Robolectric.buildActivity(Audio470568.class).create().start().stop().destroy();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }
}
