/*
 * A plain holder for one app row: each setter stores its argument as given and each getter returns
 * it, with no checks.
 */
package com.draletra.smart.datainfo;

import android.graphics.drawable.Drawable;

/**
 * An installed app in the notification list. isNotification is true when its notifications are
 * pushed to the band.
 */
public class AppInfo {

    private String packageName;

    private String appName;

    /**
     * The app's icon, kept as the Drawable object that was set.
     */
    private Drawable drawable;

    private String sortLetters;

    /**
     * Starts false, so a new entry is not pushed to the band until setNotification(true) is
     * called.
     */
    private boolean isNotification = false;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public boolean isNotification() {
        return isNotification;
    }

    public void setNotification(boolean isNotification) {
        this.isNotification = isNotification;
    }

}
