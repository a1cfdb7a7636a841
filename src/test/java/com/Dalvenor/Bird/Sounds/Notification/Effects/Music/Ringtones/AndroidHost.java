/*
 * Stands in for the Android system under Robolectric, so tests can drive the app's services and
 * screens end to end. Services are kept one per class in a map and created on demand. The two
 * bound services are created in the constructor so that their binders exist before any screen
 * binds. settle() is the heart of the class: it repeatedly idles the main looper, runs queued
 * AsyncTask work, delivers pending starts to onStartCommand, drains each IntentService's worker
 * looper and destroys services that stopped themselves, looping until a round finds nothing to do.
 * launch, start, answerPermissions and advance all end with settle(), so callers see a quiet app
 * afterwards.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, and no more: one instance per service class,
 * created on its first start or bind; bound services hand their binders over; started intents go
 * to onStartCommand; IntentServices and AsyncTasks are let finish; a service that stopped itself
 * is destroyed; loopers are idled. External storage is mounted. Media data sources report
 * trackMillis as their duration.
 */
class AndroidHost {
    private static final String PREFIX = "com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The media info lambda reads this field each time a data source is set, so changing it
     * affects only players prepared afterwards.
     */
    int trackMillis = 3000;
    /**
     * Holds at most one live instance per service class. Removing an entry makes the next start or
     * lookup create a fresh instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * AsyncTask executions are queued here instead of running at once; settle() runs one task per
     * round, then idles the main looper so its onPostExecute runs.
     */
    private final ArrayDeque<Runnable> backgroundWork = new ArrayDeque<>();
    /**
     * Increases across every delivered start, so each onStartCommand call gets a distinct start
     * id, beginning at 1.
     */
    private int startId;

    /**
     * The static resets must come before offerBinder creates the services, or those services would
     * pick up state left over from an earlier test.
     */
    AndroidHost() {
        // A new process: Robolectric keeps the app's static fields from one test to the next.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Audio470568_PlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        // Both start and play intents are bound, so each action gets its own binder registration.
        offerBinder(AudioService.class, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY");
        offerBinder(AudioCacheService.class, PREFIX + "AudioCache.action.START");
    }

    /** The binder that a bind with each of these actions gets. */
    private void offerBinder(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // Robolectric matches a bind by its intent, so only binds that use one of these exact
            // actions with this component receive the binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Whether the app holds the storage permission. */
    void grantStorage(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** The user answers the activity's last permission request, and Android hands the answer back. */
    void answerPermissions(Activity activity, boolean granted) {
        // Reads the activity's most recent permission request; every permission in it gets the
        // same answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The grant is updated before the result is dispatched, so a permission check made inside
        // the callback already sees the answer.
        grantStorage(granted);
        // dispatchRequestPermissionsResult is not public, so it is called through reflection,
        // which delivers the result the way a real permission dialog would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
        settle();
    }

    /** Whether the user let the app change system settings. */
    void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED marks the write-settings permission as refused, which RingtoneManager
        // enforces when SetRingtoneService tries to set a default sound.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Every local broadcast with one of these actions that the app sends from now on. */
    List<Intent> broadcasts(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The app adds CATEGORY_DEFAULT to its broadcasts, and an intent carrying a category
        // matches only filters that list that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Starts a service as the app would, and settles. */
    void start(Intent intent) {
        app.startService(intent);
        settle();
    }

    ActivityController<Audio470568> launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // the app is settled.
        ActivityController<Audio470568> controller = Robolectric.buildActivity(Audio470568.class, intent).setup();
        settle();
        return controller;
    }

    ActivityController<Audio470568> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).setClassName(app, Audio470568.class.getName()));
    }

    /**
     * Runs everything that is due until nothing is left. As on a device, every start waiting is
     * handed to onStartCommand before the IntentServices' own threads take up their queues.
     */
    void settle() {
        // Each round moves the clock forward 1 ms; 1000 rounds without reaching a quiet state ends
        // in the exception below.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            // The continue makes the main looper idle again before any starts are delivered, so
            // the task's result reaches the UI first.
            if (!backgroundWork.isEmpty()) {
                backgroundWork.poll().run();
                continue;
            }
            boolean started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric records each bind as a start too; START is only ever bound.
                if (!String.valueOf(intent.getAction()).endsWith(".action.START")) {
                    service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
                    started = true;
                }
            }
            // A round with no queued work and no starts to deliver means the app has settled.
            if (!started) {
                return;
            }
            // The entries are copied first, because destroying a service removes it from the map
            // during the loop.
            for (Map.Entry<Class<?>, Service> entry : new ArrayList<>(services.entrySet())) {
                if (entry.getValue() instanceof IntentService) {
                    // Idling the IntentService's private worker looper runs its queued
                    // onHandleIntent calls on the test thread.
                    Looper worker = ReflectionHelpers.getField(entry.getValue(), "mServiceLooper");
                    shadowOf(worker).idle();
                    // Once a self-stopped service is destroyed and removed, a later start builds a
                    // new instance, as a new service process would.
                    if (shadowOf(entry.getValue()).isStoppedBySelf()) {
                        entry.getValue().onDestroy();
                        services.remove(entry.getKey());
                    }
                }
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Lets time pass for playback, then settles. */
    void advance(int millis) {
        // The loop runs in whole 100 ms steps, rounding up, so advance(250) runs steps 0, 100 and
        // 200 and passes 300 ms, settling after each step.
        for (int step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /**
     * Android's managed dialogs, where Robolectric's differ: onPrepareDialog runs on every show, not
     * only on the first, and removeDialog dismisses the dialog. Registered in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // onPrepareDialog is protected, so it is called through reflection; it runs only
                // when the dialog already exists, since super.showDialog creates and prepares a
                // new one itself.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                        ReflectionHelpers.ClassParameter.from(int.class, id),
                        ReflectionHelpers.ClassParameter.from(Dialog.class, dialog),
                        ReflectionHelpers.ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // The dialog is dismissed before super removes it, so it is no longer showing when
                // tests check afterwards.
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The service class is taken from the intent's explicit component; an unknown class
            // name becomes an IllegalStateException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
