/*
 * Gives every screen a fixed start-up order. The subclass sets its content first. The action bar
 * is then shown with Up when a parent is reachable, or hidden when the toolbar is off. After
 * creation, the primary colour and the toolbar theme's primary colour are resolved and passed to
 * onToolbarSwatchReady. Subclasses answer the abstract questions that drive these steps, and
 * ParentChecker offers one way to answer isParentReachable.
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content, the action bar with its title and Up, and hands the
 * bar's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is set before getSupportActionBar, so a toolbar the subclass installs while
        // setting its content is the bar configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here, and then neither Up nor hiding is
        // applied.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A toolbar_theme id of 0 makes the text colour passed on -1.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), toolbarThemeId != 0
                ? ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId)) : -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void onToolbarSwatchReady(int swatchBackColor, int swatchTextColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** A parent is reachable when another activity of the parent list is in this app. */
    public static class ParentChecker {
        boolean isReachable(AndromoActivity activity, String style) {
            PackageManager packageManager = activity.getPackageManager();
            // The screen's own class is skipped. The first other name the package manager resolves
            // gives true, and an empty list gives false.
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
            }
            return false;
        }
    }
}
