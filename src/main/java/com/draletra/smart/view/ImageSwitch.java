/*
 * Reads its on, off and thumb images and minimum sizes from styled attributes. It measures itself
 * from the off image, or the on image when there is no off image. It draws the image for the
 * current state with a square thumb at one end. CompoundButton's click handling toggles the state
 * through setChecked, which triggers the redraw.
 */
package com.draletra.smart.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.draletra.smart.R;

/**
 * An on/off switch drawn from images: drawableOn or drawableOff fills the view and the thumb sits
 * at its right end when on, at its left end when off. A tap toggles it and tells the
 * OnCheckedChangeListener.
 */
public class ImageSwitch extends CompoundButton {
    private static final String TAG = "ImageSwitch";
    private Drawable mDrawableOn;
    private Drawable mDrawableOff;
    private Drawable mThumb;
    private int mMinWidth;
    private int mMinHeight;

    public ImageSwitch(Context context) {
        this(context, null);
    }

    public ImageSwitch(Context context, AttributeSet attrs) {
        // Passing the theme attribute lets views inflated from XML pick up the theme's switch
        // style.
        this(context, attrs, R.attr.ImageSwitchStyleAttr);
    }

    public ImageSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A value set in XML wins, then the style named by the theme attribute, then
        // R.style.ImageSwitchStyle.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageSwitch,
                defStyleAttr, R.style.ImageSwitchStyle);
        mDrawableOn = ta.getDrawable(R.styleable.ImageSwitch_drawableOn);
        mDrawableOff = ta.getDrawable(R.styleable.ImageSwitch_drawableOff);
        mThumb = ta.getDrawable(R.styleable.ImageSwitch_thumb);
        mMinWidth = ta.getDimensionPixelSize(R.styleable.ImageSwitch_switchMinWidth, 0);
        mMinHeight = ta.getDimensionPixelSize(R.styleable.ImageSwitch_switchMinHeight, 0);
        ta.recycle();
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, with a 40 px minimum width, a 60×30 image and 4 px padding on each side,
        // the wanted size is 68×38 before resolveSize applies the parent's limits.
        Drawable track = mDrawableOff != null ? mDrawableOff : mDrawableOn;
        int width = mMinWidth;
        int height = mMinHeight;
        if (track != null) {
            width = Math.max(width, track.getIntrinsicWidth());
            height = Math.max(height, track.getIntrinsicHeight());
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The redraw makes the track and thumb follow each state change, including toggles from a
        // tap.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        // When the image for the current state is null, no track is drawn.
        Drawable track = isChecked() ? mDrawableOn : mDrawableOff;
        if (track != null) {
            track.setBounds(left, top, right, bottom);
            track.draw(canvas);
        }
        if (mThumb != null) {
            // a square thumb as high as the view, at the end the state points to
            int size = bottom - top;
            int thumbLeft = isChecked() ? right - size : left;
            mThumb.setBounds(thumbLeft, top, thumbLeft + size, bottom);
            mThumb.draw(canvas);
        }
        // The base class draws last, so any button text or drawable appears over the images.
        super.onDraw(canvas);
    }
}
