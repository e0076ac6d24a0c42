/*
 * Drags WheelView with synthetic touch events and checks which item it settles on, both for a
 * cyclic wheel that wraps past its last item and for a plain one that stops at its ends. The
 * helper builds a wheel over four items with three visible. It records the changing and scrolling
 * callbacks in one string, and it lays the wheel out so that the item height can be taken from the
 * measured height.
 */
package com.draletra.smart.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import com.draletra.smart.view.adapters.WheelItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Shared by every wheel a test builds; it is compared only after the first drag.
     */
    private final StringBuilder mEvents = new StringBuilder();

    private WheelView wheel(boolean cyclic, int current) {
        WheelView wheel = new WheelView(mApp);
        wheel.setVisibleItems(3);
        wheel.setViewAdapter(new WheelItemAdapter(mApp,
                new ArrayList<String>(Arrays.asList("a", "b", "c", "d")), current, 24, 14));
        wheel.setCurrentItem(current);
        wheel.setCyclic(cyclic);
        wheel.addChangingListener((w, oldValue, newValue) -> mEvents.append(oldValue + ">" + newValue + " "));
        wheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView w) { mEvents.append("start "); }
            public void onScrollingFinished(WheelView w) { mEvents.append("end"); }
        });
        // The width is fixed at 200 and the height left unspecified, so the wheel measures its own
        // height for three visible items.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, 200, wheel.getMeasuredHeight());
        return wheel;
    }

    /** Drags the wheel by dy pixels in small moves and lets go. */
    private static void drag(WheelView wheel, float dy) {
        float y = 100;
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps of dy/10, one millisecond apart, followed by the release at the full
            // distance.
            wheel.onTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 10, y + dy * i / 10, 0));
        }
        wheel.onTouchEvent(MotionEvent.obtain(0, 11, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    @Test
    public void dragTurnsTheWheelWrapsWhenCyclicAndStopsAtTheEndsOtherwise() {
        WheelView cyclic = wheel(true, 3);
        // Three items are visible, so a third of the measured height is one item.
        int itemHeight = cyclic.getMeasuredHeight() / 3;
        drag(cyclic, -itemHeight * 1.4f); // up by 1.4 items: the item after "d" is "a"
        assertEquals(0, cyclic.getCurrentItem());
        // One start, a single change straight from 3 to 0, and one end: the wrap is reported as
        // one change.
        assertEquals("start 3>0 end", mEvents.toString());

        WheelView plain = wheel(false, 1);
        drag(plain, itemHeight * 3.6f); // down past the first item
        // 3.6 items down from item 1 would pass item 0, so the non-cyclic wheel stops at 0.
        assertEquals(0, plain.getCurrentItem());
        drag(plain, -itemHeight * 1.6f); // up by 1.6 items settles two on
        assertEquals(2, plain.getCurrentItem());
    }
}
