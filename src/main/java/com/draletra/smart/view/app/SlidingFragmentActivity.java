/*
 * Collects the above view and the menu view while onCreate runs, then at onPostCreate moves the
 * chosen view out of its window parent into the SlidingMenu. The SlidingMenu itself takes that
 * place at full size. Subclasses must call super.onCreate first, since setBehindContentView hands
 * the menu to the SlidingMenu inflated there. The toggle and show methods only forward to that
 * SlidingMenu.
 */
package com.draletra.smart.view.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.draletra.smart.R;
import com.draletra.smart.view.SlidingMenu;

/**
 * A FragmentActivity whose content view lies above a SlidingMenu. onCreate sets the content and
 * the behind view; onPostCreate puts the SlidingMenu in place of the content (or, with the action
 * bar sliding, of the whole window).
 */
public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {
    private static final String TAG = "SlidingFragmentActivity";
    private SlidingMenu mSlidingMenu;
    private View mViewAbove;
    private View mViewBehind;
    private boolean mActionBarSliding = false;
    private boolean mAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so it belongs to no view tree until onPostCreate adds it.
        mSlidingMenu = (SlidingMenu) LayoutInflater.from(this).inflate(R.layout.slidingmenumain,
                null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Checked on every onPostCreate call, before the attach guard, so a missing view fails
        // even on a repeat call.
        if (mViewAbove == null || mViewBehind == null) {
            throw new IllegalStateException(
                    "setContentView and setBehindContentView must both be called in onCreate");
        }
        // Makes the move happen once. A second onPostCreate returns here instead of detaching the
        // view again.
        if (mAttached) {
            return;
        }
        mAttached = true;
        ViewGroup parent;
        View above;
        // With the action bar sliding, the decor view's first child is moved, so everything under
        // the decor slides. Otherwise only the view given to setContentView moves, out of the
        // content container that holds it.
        if (mActionBarSliding) {
            parent = (ViewGroup) getWindow().getDecorView();
            above = parent.getChildAt(0);
        } else {
            above = mViewAbove;
            parent = (ViewGroup) above.getParent();
        }
        // A view can have only one parent, so it must leave this one before setContent adds it to
        // the SlidingMenu. The menu then fills the place it left.
        parent.removeView(above);
        mSlidingMenu.setContent(above);
        parent.addView(mSlidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /** Views of the menus are found here too, before the SlidingMenu joins the window. */
    @Override
    public <T extends View> T findViewById(int id) {
        // The window is searched first, so an id present in both the content and the menu resolves
        // to the content's view. The result is null if neither holds it.
        T view = super.findViewById(id);
        if (view == null && mSlidingMenu != null) {
            view = mSlidingMenu.findViewById(id);
        }
        return view;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View v) {
        setContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View v, LayoutParams params) {
        super.setContentView(v, params);
        // This is the view onPostCreate moves when the action bar does not slide. If the method
        // runs more than once, the last view set wins.
        mViewAbove = v;
    }

    @Override
    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setBehindContentView(View v) {
        setBehindContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setBehindContentView(View v, LayoutParams params) {
        // Only marks that a menu was given, for the check in onPostCreate. The params are not
        // passed on.
        mViewBehind = v;
        mSlidingMenu.setMenu(v);
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void toggle() {
        mSlidingMenu.toggle();
    }

    @Override
    public void showContent() {
        mSlidingMenu.showContent();
    }

    @Override
    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    @Override
    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }

    /** Whether the action bar slides with the content; takes effect only before onPostCreate. */
    @Override
    public void setSlidingActionBarEnabled(boolean enable) {
        // Once onPostCreate has moved a view, changing the flag could no longer change which view
        // sits in the SlidingMenu.
        if (mAttached) {
            throw new IllegalStateException("enable or disable the sliding action bar in onCreate");
        }
        mActionBarSliding = enable;
    }

    /** Back closes an open menu before it leaves the screen. */
    @Override
    public void onBackPressed() {
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }
}
