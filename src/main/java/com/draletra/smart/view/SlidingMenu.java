/*
 * Stacks three frame holders, menu, secondary menu and content, added in that order so the content
 * draws over both menus. Everything visible follows from mOffset, the content's horizontal
 * translation. setOffset moves the content, shows only the menu it uncovers, fades that menu by
 * how far it is open and redraws the edge shadow. mState holds whether the content, the menu or
 * the secondary menu is wanted; setState turns it into a target offset and slideTo reaches it,
 * with or without animation. Touch handling takes horizontal drags that begin where the touch mode
 * allows, follows the finger, and on release settles on a state by whether the content passed half
 * the menu width.
 */
package com.draletra.smart.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draletra.smart.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A content view above one or two menus. The content slides right to uncover the menu on the
 * left, or left to uncover the secondary menu on the right (mode LEFT_RIGHT). A menu is as wide
 * as the screen less the behind offset, unless a behind width is set.
 */
public class SlidingMenu extends ViewGroup {
    private static final String TAG = "SlidingMenu";
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    /**
     * Kept apart from mOffset so that a layout pass can put the content back where the state says.
     */
    private static final int STATE_CONTENT = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_SECONDARY = 2;
    private static final int SLIDE_DURATION = 250;

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private int mBehindWidth;
    private float mFadeDegree = 0.33f;
    private boolean mFadeEnabled = true;
    private int mShadowWidth;
    private boolean mSlidingEnabled = true;
    private int mState = STATE_CONTENT;
    /**
     * The last value given to setOffset, and so the current position even halfway through a drag
     * or animation.
     */
    private float mOffset;
    private ValueAnimator mAnimator;
    private final List<View> mIgnoredViews = new ArrayList<View>();
    private final Paint mShadowPaint = new Paint();

    private final int mTouchSlop;
    private final int mTouchMargin;
    private float mDownX;
    private float mDownY;
    /**
     * mOffset when the current drag began; finger movement is added to it.
     */
    private float mStartOffset;
    /**
     * Decided on each DOWN, cleared on UP or CANCEL.
     */
    private boolean mTouchAllowed;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        mContent = new FrameLayout(context);
        // The order matters: the last child is drawn on top, so the content covers the menus.
        addView(mMenu);
        addView(mSecondaryMenu);
        addView(mContent);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 48 dp from either edge is where a drag may begin in TOUCHMODE_MARGIN, for example 144 px
        // at density 3.
        mTouchMargin = (int) (48 * context.getResources().getDisplayMetrics().density);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
        mMode = ta.getInt(R.styleable.SlidingMenu_mode, LEFT);
        mTouchModeAbove = ta.getInt(R.styleable.SlidingMenu_touchModeAbove, TOUCHMODE_MARGIN);
        mBehindOffset = ta.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, 0);
        mBehindWidth = ta.getDimensionPixelSize(R.styleable.SlidingMenu_behindWidth, 0);
        mShadowWidth = ta.getDimensionPixelSize(R.styleable.SlidingMenu_shadowWidth, 0);
        mFadeEnabled = ta.getBoolean(R.styleable.SlidingMenu_fadeEnabled, true);
        mFadeDegree = ta.getFloat(R.styleable.SlidingMenu_fadeDegree, 0.33f);
        int viewAbove = ta.getResourceId(R.styleable.SlidingMenu_viewAbove, 0);
        int viewBehind = ta.getResourceId(R.styleable.SlidingMenu_viewBehind, 0);
        ta.recycle();
        if (viewAbove != 0) {
            setContent(viewAbove);
        }
        if (viewBehind != 0) {
            setMenu(viewBehind);
        }
        // Before layout the width is 0, so this leaves both menus hidden and the content
        // untranslated.
        setOffset(0);
    }

    public void setContent(int res) {
        setContent(LayoutInflater.from(getContext()).inflate(res, mContent, false));
    }

    public void setContent(View view) {
        setChild(mContent, view);
    }

    public void setMenu(int res) {
        setMenu(LayoutInflater.from(getContext()).inflate(res, mMenu, false));
    }

    public void setMenu(View view) {
        setChild(mMenu, view);
    }

    public void setSecondaryMenu(int res) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(res, mSecondaryMenu, false));
    }

    public void setSecondaryMenu(View view) {
        setChild(mSecondaryMenu, view);
    }

    private void setChild(FrameLayout holder, View view) {
        // Each holder keeps a single child; a new view replaces the old one and fills the holder.
        holder.removeAllViews();
        holder.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /** LEFT, RIGHT (the menu is on the right) or LEFT_RIGHT (a secondary menu on the right). */
    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT or LEFT_RIGHT");
        }
        mMode = mode;
        // Falls back to showing the content, since a menu state from the old mode may not fit the
        // new one.
        mState = STATE_CONTENT;
        requestLayout();
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setBehindOffset(int px) {
        mBehindOffset = px;
        requestLayout();
    }

    public void setBehindOffsetRes(int res) {
        setBehindOffset(getResources().getDimensionPixelSize(res));
    }

    public void setBehindWidth(int px) {
        mBehindWidth = px;
        requestLayout();
    }

    public void setShadowWidth(int px) {
        mShadowWidth = px;
        invalidate();
    }

    public void setShadowWidthRes(int res) {
        setShadowWidth(getResources().getDimensionPixelSize(res));
    }

    /** How much a menu is dimmed while it is covered: 0 never, 1 fully at the start of a slide. */
    public void setFadeDegree(float degree) {
        // Values outside 0 to 1 are rejected before anything changes.
        if (degree < 0 || degree > 1) {
            throw new IllegalStateException("The fade degree must be between 0 and 1");
        }
        mFadeDegree = degree;
        // Applying the current offset again recomputes the menu alpha at once.
        setOffset(mOffset);
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
        setOffset(mOffset);
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return mSlidingEnabled;
    }

    /** Drags that start on this view are left to it (a pager inside the content, say). */
    public void addIgnoredView(View view) {
        // Duplicates are skipped, so one removeIgnoredView call is enough to forget a view.
        if (!mIgnoredViews.contains(view)) {
            mIgnoredViews.add(view);
        }
    }

    public void removeIgnoredView(View view) {
        mIgnoredViews.remove(view);
    }

    public boolean isMenuShowing() {
        return mState != STATE_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return mState == STATE_SECONDARY;
    }

    public void showContent() {
        setState(STATE_CONTENT, true);
    }

    public void showMenu() {
        setState(STATE_MENU, true);
    }

    /** Falls back to the menu when there is no secondary one. */
    public void showSecondaryMenu() {
        setState(mMode == LEFT_RIGHT ? STATE_SECONDARY : STATE_MENU, true);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void setState(int state, boolean animate) {
        // The state changes at once, before any slide, so isMenuShowing already reports the target
        // during the animation.
        mState = state;
        slideTo(targetOffset(), animate);
    }

    private int menuWidth() {
        int width = getWidth();
        // A set behind width wins, capped by the view width once that is known: width 1080 with
        // behind width 1200 gives 1080. Otherwise the menu fills what the behind offset leaves,
        // 1080 - 200 = 880; before layout that is 0.
        if (mBehindWidth > 0) {
            return width > 0 ? Math.min(mBehindWidth, width) : mBehindWidth;
        }
        return Math.max(0, width - mBehindOffset);
    }

    /** Offset of the content: positive uncovers the left menu, negative the right one. */
    private float targetOffset() {
        switch (mState) {
        case STATE_MENU:
            // In RIGHT mode the only menu sits on the right, so it is uncovered by moving the
            // content left.
            return mMode == RIGHT ? -menuWidth() : menuWidth();
        case STATE_SECONDARY:
            return -menuWidth();
        default:
            return 0;
        }
    }

    private void slideTo(float target, boolean animate) {
        // A newer slide replaces one still running. Cancel leaves the offset where the old
        // animation stopped, and the new animation starts from there.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // No animation before layout (width 0) or when the content is already there; the offset is
        // set directly.
        if (!animate || getWidth() == 0 || target == mOffset) {
            setOffset(target);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(SLIDE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setOffset, so visibility, fade and shadow follow the
                // animation.
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        mContent.setTranslationX(offset);
        boolean leftShown = offset > 0;
        FrameLayout shown = null;
        // In RIGHT mode mMenu is the right-hand holder and the secondary holder is never shown;
        // otherwise the sign of the offset picks the left or right holder.
        if (mMode == RIGHT) {
            setShown(mMenu, offset < 0);
            setShown(mSecondaryMenu, false);
            shown = mMenu;
        } else {
            setShown(mMenu, leftShown);
            setShown(mSecondaryMenu, mMode == LEFT_RIGHT && offset < 0);
            shown = leftShown ? mMenu : mSecondaryMenu;
        }
        int width = menuWidth();
        // How far open, from 0 to 1: width 800 and offset 200 give 0.25, so with fade degree 0.33
        // the alpha is 1 - 0.33 * 0.75 = 0.7525. A zero width counts as fully open.
        float open = width == 0 ? 1 : Math.min(1, Math.abs(offset) / width);
        shown.setAlpha(mFadeEnabled ? 1 - mFadeDegree * (1 - open) : 1);
        invalidate();
    }

    private static void setShown(View view, boolean shown) {
        // INVISIBLE, not GONE, keeps hidden holders measured and laid out, so their size is ready
        // when they are shown.
        view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Same rule as menuWidth, but based on the width being measured, since getWidth still
        // holds the previous layout's size here.
        int menuWidth = mBehindWidth > 0 ? Math.min(mBehindWidth, width)
                : Math.max(0, width - mBehindOffset);
        int menuSpec = MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mMenu.measure(menuSpec, heightSpec);
        mSecondaryMenu.measure(menuSpec, heightSpec);
        // The content always spans the whole view; it is moved by translation, not by layout.
        mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = menuWidth();
        if (mMode == RIGHT) {
            // RIGHT puts mMenu on the right edge, the area the content uncovers when it moves
            // left.
            mMenu.layout(width - menuWidth, 0, width, height);
        } else {
            mMenu.layout(0, 0, menuWidth, height);
        }
        // The secondary holder always sits on the right; setOffset shows it only in LEFT_RIGHT
        // mode.
        mSecondaryMenu.layout(width - menuWidth, 0, width, height);
        mContent.layout(0, 0, width, height);
        // Re-applies the state's offset after a size change, so an open menu stays exactly
        // uncovered. This is skipped during a drag and while an animator is held, so neither is
        // overridden.
        if (!mDragging && mAnimator == null) {
            setOffset(targetOffset());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the shadow lies over the menu.
        super.dispatchDraw(canvas);
        if (mShadowWidth <= 0 || mOffset == 0) {
            return;
        }
        // the shadow falls from the content's edge onto the uncovered menu
        float edge = mOffset > 0 ? mOffset : getWidth() + mOffset;
        // The band is one shadow width wide, on the menu side of the content's edge, fading from
        // dark at the edge to clear. Offset 300 with width 20 gives 280 to 300; offset -300 on a
        // 1080 px view puts the edge at 780 and the band at 780 to 800.
        float outer = mOffset > 0 ? edge - mShadowWidth : edge + mShadowWidth;
        mShadowPaint.setShader(new LinearGradient(edge, 0, outer, 0, 0x66000000, 0,
                Shader.TileMode.CLAMP));
        canvas.drawRect(Math.min(edge, outer), 0, Math.max(edge, outer), getHeight(),
                mShadowPaint);
    }

    /** True when x lies on the part of the content left visible beside an open menu. */
    private boolean isOnContent(float x) {
        return mOffset > 0 ? x >= mOffset : x <= getWidth() + mOffset;
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        int[] location = new int[2];
        for (View view : mIgnoredViews) {
            // A view that is not showing, itself or through an ancestor, cannot take the touch.
            if (!view.isShown()) {
                continue;
            }
            // Compares screen coordinates, since an ignored view may sit at any depth inside the
            // content.
            view.getLocationOnScreen(location);
            float x = ev.getRawX() - location[0];
            float y = ev.getRawY() - location[1];
            if (x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight()) {
                return true;
            }
        }
        return false;
    }

    private boolean isTouchAllowed(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        // With a menu open, only touches on the visible strip of content may drag or close it;
        // touches on the menu go to the menu.
        if (mState != STATE_CONTENT) {
            return isOnContent(ev.getX());
        }
        if (isInIgnoredView(ev)) {
            return false;
        }
        switch (mTouchModeAbove) {
        case TOUCHMODE_FULLSCREEN:
            return true;
        case TOUCHMODE_MARGIN:
            float x = ev.getX();
            // LEFT and LEFT_RIGHT allow the left strip; RIGHT and LEFT_RIGHT allow the right one.
            boolean left = mMode != RIGHT && x <= mTouchMargin;
            boolean right = mMode != LEFT && x >= getWidth() - mTouchMargin;
            return left || right;
        // TOUCHMODE_NONE and any unknown value block drags from the content.
        default:
            return false;
        }
    }

    /** Starts a drag once the finger has moved far enough and more sideways than up or down. */
    private boolean checkDragStart(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        // Requiring both the slop and a mainly sideways move leaves taps and vertical scrolls to
        // the children.
        if (mTouchAllowed && !mDragging && dx > mTouchSlop && dx > dy) {
            mDragging = true;
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            mStartOffset = mOffset;
            // Resetting the reference to the current x keeps the content from jumping by the slop
            // distance when the drag begins.
            mDownX = ev.getX();
            // Stops a scrolling parent from taking the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDragging = false;
            mTouchAllowed = isTouchAllowed(ev);
            // while a menu is open the content takes no touches: a tap on it closes the menu
            return mTouchAllowed && mState != STATE_CONTENT;
        case MotionEvent.ACTION_MOVE:
            // Once a drag starts, returning true takes the gesture from the child, which gets
            // CANCEL; later moves arrive in onTouchEvent.
            return checkDragStart(ev);
        default:
            // For UP and CANCEL, a gesture that is dragging stays here so onTouchEvent can settle
            // it.
            return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Reached when a DOWN was intercepted or no child took it; returning true only when
            // allowed keeps the rest of the gesture here.
            return mTouchAllowed;
        case MotionEvent.ACTION_MOVE:
            if (checkDragStart(ev)) {
                int width = menuWidth();
                // LEFT moves only right, RIGHT only left and LEFT_RIGHT both, never past one menu
                // width. With width 800, start 0 and the finger 900 px further right, the offset
                // stops at 800.
                float min = mMode == LEFT ? 0 : -width;
                float max = mMode == RIGHT ? 0 : width;
                setOffset(Math.max(min, Math.min(max, mStartOffset + ev.getX() - mDownX)));
            }
            return mTouchAllowed;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                mDragging = false;
                // Release settles by the halfway point: with width 800, offset 450 is past 400 and
                // opens the menu, while offset 350 closes it.
                float half = menuWidth() / 2f;
                if (mOffset > half) {
                    setState(STATE_MENU, true);
                } else if (mOffset < -half) {
                    // A leftward pull past half opens the right-hand holder: mMenu in RIGHT mode,
                    // the secondary menu otherwise.
                    setState(mMode == RIGHT ? STATE_MENU : STATE_SECONDARY, true);
                } else {
                    setState(STATE_CONTENT, true);
                }
            } else if (mTouchAllowed && mState != STATE_CONTENT
                    && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                // A tap on the visible content beside an open menu closes the menu; CANCEL does
                // not.
                showContent();
            }
            // Each gesture is judged afresh on its next DOWN.
            mTouchAllowed = false;
            return true;
        default:
            return mTouchAllowed;
        }
    }
}
