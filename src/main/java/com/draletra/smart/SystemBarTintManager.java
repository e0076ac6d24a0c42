/*
 * Tints the system bars of one activity. The constructor reads the window's translucent-status and
 * translucent-navigation flags and builds a SystemBarConfig from them. For each bar that is
 * available it adds one hidden View to the decor view, sized and placed from that config. The
 * setters afterwards only show, hide or colour those views. SystemBarConfig reads its sizes once,
 * for the orientation current at construction, so a manager made before a rotation keeps the old
 * sizes.
 */
package com.draletra.smart;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the system bars of an activity whose window has translucent status or navigation bars:
 * a view of the bar's size is laid over the top (status bar) or bottom/right (navigation bar) of
 * the decor view. SystemBarConfig tells how far content must keep clear of the bars.
 */
public class SystemBarTintManager {

    private final SystemBarConfig mConfig;
    /**
     * True only when FLAG_TRANSLUCENT_STATUS was set; it guards every use of mStatusBarTintView,
     * which stays null otherwise.
     */
    private boolean mStatusBarAvailable;
    /**
     * Also forced false when the config finds no navigation bar, so mNavBarTintView is non-null
     * exactly when this is true.
     */
    private boolean mNavBarAvailable;
    private View mStatusBarTintView;
    private View mNavBarTintView;

    public SystemBarTintManager(Activity activity) {
        Window win = activity.getWindow();
        ViewGroup decorViewGroup = (ViewGroup) win.getDecorView();
        int flags = win.getAttributes().flags;
        mStatusBarAvailable = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        mNavBarAvailable = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        // The config gets the window flags as read, before the navigation flag may be cleared
        // below.
        mConfig = new SystemBarConfig(activity, mStatusBarAvailable, mNavBarAvailable);
        // hasNavigationBar() is false when the platform's navigation_bar_height resolves to 0 or
        // is missing.
        if (!mConfig.hasNavigationBar()) {
            mNavBarAvailable = false;
        }
        if (mStatusBarAvailable) {
            mStatusBarTintView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mConfig.getStatusBarHeight());
            params.gravity = Gravity.TOP;
            // With the navigation bar on the right, the status tint stops short of it; a 48 px bar
            // width gives a right margin of 48.
            if (mNavBarAvailable && !mConfig.isNavigationAtBottom()) {
                params.rightMargin = mConfig.mNavigationBarWidth;
            }
            mStatusBarTintView.setLayoutParams(params);
            // Both views start GONE, so nothing shows until the matching set...TintEnabled(true)
            // call.
            mStatusBarTintView.setVisibility(View.GONE);
            // FrameLayout params are used because the decor view places its children as a
            // FrameLayout does, by gravity.
            decorViewGroup.addView(mStatusBarTintView);
        }
        if (mNavBarAvailable) {
            mNavBarTintView = new View(activity);
            FrameLayout.LayoutParams params;
            // At the bottom the tint spans the full width at the bar's height; otherwise it is a
            // full-height strip of the bar's width at the right.
            if (mConfig.isNavigationAtBottom()) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        mConfig.mNavigationBarHeight);
                params.gravity = Gravity.BOTTOM;
            } else {
                params = new FrameLayout.LayoutParams(mConfig.mNavigationBarWidth,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.RIGHT;
            }
            mNavBarTintView.setLayoutParams(params);
            mNavBarTintView.setVisibility(View.GONE);
            decorViewGroup.addView(mNavBarTintView);
        }
    }

    /**
     * Does nothing for a bar found unavailable at construction, and the colour setter below
     * behaves the same way.
     */
    public void setStatusBarTintEnabled(boolean enabled) {
        if (mStatusBarAvailable) {
            mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        if (mNavBarAvailable) {
            mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setStatusBarTintColor(int color) {
        if (mStatusBarAvailable) {
            mStatusBarTintView.setBackgroundColor(color);
        }
    }

    public void setNavigationBarTintColor(int color) {
        if (mNavBarAvailable) {
            mNavBarTintView.setBackgroundColor(color);
        }
    }

    public SystemBarConfig getConfig() {
        return mConfig;
    }

    /**
     * Sizes of the system bars of the device in its current orientation.
     */
    public static class SystemBarConfig {

        private final boolean mTranslucentStatusBar;
        private final boolean mTranslucentNavBar;
        private final int mStatusBarHeight;
        private final int mActionBarHeight;
        private final boolean mHasNavigationBar;
        private final int mNavigationBarHeight;
        private final int mNavigationBarWidth;
        private final boolean mIsNavigationAtBottom;

        private SystemBarConfig(Activity activity, boolean translucentStatusBar,
                boolean translucentNavBar) {
            Resources res = activity.getResources();
            boolean portrait = res.getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            // Portrait always counts as bottom, and so does a screen whose smallest width is 600
            // dp or more. A landscape phone with 360 dp smallest width gets the bar on the right.
            mIsNavigationAtBottom = portrait || res.getConfiguration().smallestScreenWidthDp >= 600;
            mStatusBarHeight = getInternalDimension(res, "status_bar_height");
            mActionBarHeight = getActionBarHeight(activity);
            // Landscape reads its own height resource, because the bar can be sized differently
            // when it stays at the bottom in landscape.
            mNavigationBarHeight = getInternalDimension(res,
                    portrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
            mNavigationBarWidth = getInternalDimension(res, "navigation_bar_width");
            // The presence of a navigation bar is inferred only from a positive height.
            mHasNavigationBar = mNavigationBarHeight > 0;
            mTranslucentStatusBar = translucentStatusBar;
            mTranslucentNavBar = translucentNavBar;
        }

        private static int getInternalDimension(Resources res, String key) {
            // getIdentifier returns 0 for an unknown name, and the dimension is then taken as 0.
            int id = res.getIdentifier(key, "dimen", "android");
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        private static int getActionBarHeight(Context context) {
            TypedValue tv = new TypedValue();
            // With resolveRefs true the attribute yields a complex dimension, and it is converted
            // to pixels with the current display metrics. A theme without the attribute gives 0.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                return TypedValue.complexToDimensionPixelSize(tv.data,
                        context.getResources().getDisplayMetrics());
            }
            return 0;
        }

        public boolean hasNavigationBar() {
            return mHasNavigationBar;
        }

        public boolean isNavigationAtBottom() {
            return mIsNavigationAtBottom;
        }

        public int getStatusBarHeight() {
            return mStatusBarHeight;
        }

        /** Space taken at the top: the status bar when it is translucent, plus the action bar. */
        public int getPixelInsetTop(boolean withActionBar) {
            // With a translucent 24 px status bar and a 56 px action bar this gives 80 with the
            // action bar and 24 without. An opaque status bar contributes 0.
            return (mTranslucentStatusBar ? mStatusBarHeight : 0)
                    + (withActionBar ? mActionBarHeight : 0);
        }

        public int getPixelInsetBottom() {
            // Only one of the bottom and right insets can be non-zero, depending on where the
            // navigation bar sits.
            return mTranslucentNavBar && mIsNavigationAtBottom ? mNavigationBarHeight : 0;
        }

        public int getPixelInsetRight() {
            return mTranslucentNavBar && !mIsNavigationAtBottom ? mNavigationBarWidth : 0;
        }
    }
}
