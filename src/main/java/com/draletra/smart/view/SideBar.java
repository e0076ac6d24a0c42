/*
 * An index bar for jumping through a list by letter. onDraw spaces the 27 entries of LETTERS
 * evenly down the view's height, and onTouchEvent maps the finger's y to the same cells. mChosen
 * links the two: it marks the entry drawn in blue and is -1 when nothing is touched. The listener
 * and the text view hear only about changes of letter, not about every move.
 */
package com.draletra.smart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draletra.smart.R;

/**
 * The letters A to Z and # in a column. Touching or sliding over a letter tells the listener and
 * shows the letter in the text view given by setTextView until the finger lifts.
 */
public class SideBar extends View {
    private static final String TAG = "SideBar";
    public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    private OnTouchingLetterChangedListener mListener;
    private TextView mTextView;
    private int mChosen = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 scaled pixels, so the letters follow the user's font-size setting.
        mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter gets an equal cell with its baseline at 80% of the cell. With a 540 px
        // height, cells are 20 px and E (index 4) is drawn at y 96.
        float cell = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChosen ? Color.BLUE : Color.DKGRAY);
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.8f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChosen = -1;
            // Drops the highlight background set on DOWN.
            setBackgroundDrawable(null);
            if (mTextView != null) {
                mTextView.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        // y as a fraction of the height, times 27, truncated. At height 540, y 95 gives 4.75, so
        // index 4, E; a y past the bottom gives 27 or more and is skipped below.
        int index = getHeight() == 0 ? -1 : (int) (event.getY() / getHeight() * LETTERS.length);
        if (action == MotionEvent.ACTION_DOWN) {
            setBackgroundResource(R.drawable.sidebar_background);
        }
        // Further moves within the same cell are not reported again.
        if (index != mChosen && index >= 0 && index < LETTERS.length) {
            mChosen = index;
            if (mListener != null) {
                mListener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (mTextView != null) {
                mTextView.setText(LETTERS[index]);
                mTextView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        // Returning true for every event keeps the whole gesture on this view.
        return true;
    }
}
