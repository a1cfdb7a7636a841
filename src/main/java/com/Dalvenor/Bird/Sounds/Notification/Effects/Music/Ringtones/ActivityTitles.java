/*
 * Looks up the label of the activity whose class name sits at an index of the activity_000_classes
 * array, and falls back to the application's label when the index is out of range or the package
 * manager does not know that class.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The title of an activity of activity_000_classes, or the app's own where there is none. */
public class ActivityTitles {
    static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                // Names in the array are relative to the package, so "Main" resolves to
                // <package>.Main.
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's title
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
