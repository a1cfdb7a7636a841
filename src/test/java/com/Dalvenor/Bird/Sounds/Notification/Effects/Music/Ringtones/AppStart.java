/*
 * Runs a single test that launches the main screen from system properties, plays the listed steps
 * one by one and prints a text snapshot of the screen after the launch and after each step. Launch
 * and relaunch go through AndroidHost.launch. run() performs one step and settles, except where
 * noted. print() reads the list, player controls, playlist modes, dialogs, started activities,
 * default sounds and toasts. controller is the only state shared across steps, and a relaunch
 * replaces it.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, with Robolectric as the device, and prints what the screen
 * shows. -Dlaunch="AutoPlayTrack=1" or "fromNotification=true" adds that extra to the launch
 * intent; -Dsteps runs steps after it, separated by commas, printing the screen after each:
 * "tap N" (a row), "click ID" (a control), "menu ID" (an options item), "context GROUP N" (a track's
 * context item), "wait MS", "grant" (the storage permission), "restart" (leave the screen and come
 * back), "relaunch".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final AndroidHost host = new AndroidHost();
    private ActivityController<Audio470568> controller;

    @Test
    public void start() {
        controller = host.launch(launchIntent());
        print("launch");
        // With -Dsteps="tap 0, wait 1000" this runs ["tap","0"] and then ["wait","1000"]. Blank
        // entries are skipped, and an empty property runs nothing.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                run(step.trim().split("\\s+"));
                print(step.trim());
            }
        }
    }

    private Intent launchIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(host.app, Audio470568.class.getName());
        String extra = System.getProperty("launch", "");
        if (extra.startsWith("AutoPlayTrack=")) {
            // 14 is the length of "AutoPlayTrack=", so "AutoPlayTrack=1" puts the integer 1 in the
            // extra; any other launch value adds no extra.
            intent.putExtra("AutoPlayTrack", Integer.parseInt(extra.substring(14)));
        } else if (extra.equals("fromNotification=true")) {
            intent.putExtra("fromNotification", true);
        }
        return intent;
    }

    private void run(String[] step) {
        Audio470568 activity = controller.get();
        switch (step[0]) {
            case "tap":
                RecyclerView recycler = activity.findViewById(R.id.recycler);
                // Only rows the RecyclerView has laid out have a holder, so tapping a row off
                // screen throws a NullPointerException.
                recycler.findViewHolderForAdapterPosition(Integer.parseInt(step[1])).itemView.performClick();
                break;
            case "click":
                activity.findViewById(id(step[1])).performClick();
                break;
            case "menu":
                activity.onOptionsItemSelected(new RoboMenuItem(id(step[1])));
                break;
            case "context":
                // step[1] is the menu group and step[2] the item id, so "context 12 0" runs group
                // 12's item on track 0.
                RoboMenuItem item = new RoboMenuItem(Integer.parseInt(step[2]));
                item.setGroupId(Integer.parseInt(step[1]));
                activity.onContextItemSelected(item);
                break;
            case "grant":
                host.grantStorage(true);
                // Returns without settling, because changing the grant starts no work.
                return;
            case "wait":
                // advance already settles after each step; the settle below finds nothing left to
                // do.
                host.advance(Integer.parseInt(step[1]));
                break;
            case "restart":
                // The activity is stopped and the app settled before restarting, so work triggered
                // by onStop finishes before the screen comes back.
                controller.pause().stop();
                host.settle();
                controller.restart().resume();
                break;
            case "relaunch":
                // Returns directly because launch already settled the new activity that replaces
                // controller.
                controller.pause().stop().destroy();
                host.settle();
                controller = host.launch(launchIntent());
                return;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
        host.settle();
    }

    private int id(String name) {
        // An unknown name gives id 0, which finds no view, so a click on it throws a
        // NullPointerException.
        return controller.get().getResources().getIdentifier(name, "id", controller.get().getPackageName());
    }

    private void print(String step) {
        Audio470568 activity = controller.get();
        StringBuilder screen = new StringBuilder("== after ").append(step).append('\n');
        screen.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for every position, so every row prints, not only the rows
            // currently laid out on screen.
            PlaylistAdapter.TrackHolder holder = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(holder, i);
            TextView row = (TextView) holder.itemView;
            // A row drawn in bold is printed with the "  > " marker.
            screen.append(row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD ? "  > " : "    ")
                    .append(row.getText()).append('\n');
        }
        screen.append("now playing: ").append(text(activity, R.id.track_title)).append("  ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
        screen.append("visible: ").append(visible(activity, R.id.play) ? "play" : "")
                .append(visible(activity, R.id.pause) ? "pause" : "").append('\n');
        // currentPlaylist and refreshItem are private to the activity and are read through
        // reflection.
        Playlist playlist = ReflectionHelpers.getField(activity, "currentPlaylist");
        if (playlist != null) {
            screen.append("shuffle: ").append(playlist.shuffleMode).append(", repeat: ").append(playlist.repeatMode).append('\n');
        }
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshItem");
        if (refresh != null && refresh.isActionViewExpanded()) {
            screen.append("refreshing\n");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            TextView info = dialog.findViewById(R.id.title_text);
            // A dialog with the custom title_text view prints its title and description; otherwise
            // the standard message is printed, or nothing.
            screen.append("dialog: ").append(info != null ? info.getText() + " / " + ((TextView) dialog.findViewById(R.id.description_text)).getText()
                    : message != null ? message.getText() : "")
                    .append('\n');
        }
        // getNextStartedActivity removes the entry it returns, so each started activity is printed
        // only once.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            screen.append("started: ").append(started.getAction()).append(' ')
                    .append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        // Checks types 1, 2 and 4 (ringtone, notification, alarm) and prints each one that has a
        // default sound set.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            if (sound != null) {
                screen.append("default sound ").append(type).append(": ").append(sound).append('\n');
            }
        }
        // The latest toast remains the latest, so it is printed after every later step until
        // another toast replaces it.
        if (ShadowToast.getLatestToast() != null) {
            screen.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(screen);
    }

    private static CharSequence text(Audio470568 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static boolean visible(Audio470568 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
