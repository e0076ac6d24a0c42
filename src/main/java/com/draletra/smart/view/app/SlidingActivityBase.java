package com.draletra.smart.view.app;

import android.view.View;
import android.view.ViewGroup;

import com.draletra.smart.view.SlidingMenu;

/**
 * The Interface that Activities have to implement to support the
 * {@link SlidingMenu} correctly.
 */
public interface SlidingActivityBase {
    /**
     * Set the Behind View Content to the given View. This View will be added
     * behind the SlidingMenu and be shown when SlidingMenu be moved.
     * 
     * @param v The desired content to display.
     * @param params Layout parameters for the view.
     */
    void setBehindContentView(View v, ViewGroup.LayoutParams params);

    /**
     * Set the Behind View Content to the given View. This View will be added
     * behind the SlidingMenu and be shown when SlidingMenu be moved.
     * 
     * @param v The desired content to display.
     */
    void setBehindContentView(View v);

    /**
     * Set the Behind View Content From a layout resource. The resource will be
     * inflated, adding all top-level views to the screen.
     * 
     * @param layoutResID Resource ID to be inflated.
     */
    void setBehindContentView(int layoutResID);

    /**
     * Gets the SlidingMenu for this Activity
     * 
     * @return The SlidingMenu attached to this activity
     */
    SlidingMenu getSlidingMenu();

    /**
     * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
     */
    void toggle();

    /**
     * Close the SlidingMenu and show the content view.
     */
    void showContent();

    /**
     * Open the SlidingMenu and show the menu view.
     */
    void showMenu();

    /**
     * Open the SlidingMenu and show the secondary menu view. Will default to
     * the regular menu if there is only one.
     */
    void showSecondaryMenu();

    /**
     * register whether ActionBar is enable
     * @param enable true/false 
     */
    void setSlidingActionBarEnabled(boolean enable);
}
