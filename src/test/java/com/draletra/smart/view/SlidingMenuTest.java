package com.draletra.smart.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.draletra.smart.view.app.SlidingFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    /** Set up as the main screen sets its menus: one each side, dragged from anywhere. */
    public static class MenuActivity extends SlidingFragmentActivity {
        View content, left, right;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            content = new FrameLayout(this);
            left = new FrameLayout(this);
            right = new FrameLayout(this);
            setContentView(content);
            setBehindContentView(left);
            SlidingMenu menu = getSlidingMenu();
            menu.setMode(SlidingMenu.LEFT_RIGHT);
            menu.setSecondaryMenu(right);
            menu.setBehindOffset(60);
            menu.setFadeDegree(0.0f);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
    }

    private MenuActivity mActivity;
    private SlidingMenu mMenu;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        mMenu = mActivity.getSlidingMenu();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private void assertShown(boolean left, boolean right) {
        assertEquals(left, mActivity.left.isShown());
        assertEquals(right, mActivity.right.isShown());
    }

    @Test
    public void showsAndHidesTheLeftAndRightMenus() {
        assertShown(false, false);
        int menuWidth = mMenu.getWidth() - 60;

        mMenu.showMenu();
        idle();
        assertShown(true, false);
        assertFalse(mMenu.isSecondaryMenuShowing());
        // the menu is the screen less the behind offset, and the content moves aside by as much
        assertEquals(menuWidth, mActivity.left.getWidth());
        assertEquals(menuWidth, ((View) mActivity.content.getParent()).getTranslationX(), 0.5f);

        mMenu.showSecondaryMenu();
        idle();
        assertShown(false, true);
        assertTrue(mMenu.isSecondaryMenuShowing());

        mMenu.showContent();
        idle();
        assertShown(false, false);
        assertFalse(mMenu.isMenuShowing());
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, 200, 0);
        mMenu.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void aDragOpensAMenuATapOnTheContentOrBackClosesIt() {
        float mid = mMenu.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, mid);
        touch(MotionEvent.ACTION_MOVE, mid + 40);
        touch(MotionEvent.ACTION_MOVE, mid - 200);
        touch(MotionEvent.ACTION_UP, mid - 200);
        idle();
        assertTrue(mMenu.isSecondaryMenuShowing());
        assertShown(false, true);

        // the content left visible at the left edge takes the tap
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_UP, 10);
        idle();
        assertFalse(mMenu.isMenuShowing());

        mMenu.showMenu();
        mActivity.onBackPressed();
        idle();
        assertFalse(mMenu.isMenuShowing());
        assertFalse(mActivity.isFinishing());

        mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        touch(MotionEvent.ACTION_DOWN, mid);
        touch(MotionEvent.ACTION_MOVE, mid + 200);
        touch(MotionEvent.ACTION_UP, mid + 200);
        idle();
        assertFalse(mMenu.isMenuShowing());
    }
}
