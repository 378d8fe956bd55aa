/*
 * Draws one dot per page of the attached ViewPager and fills the dot of the selected page.
 * setViewPager makes this view the pager's page change listener. The view then tracks the selected
 * page itself and passes every event on to the listener set through setOnPageChangeListener. The
 * dot count is read from the pager's adapter on every draw, so a redraw is enough after the data
 * changes.
 */
package com.soldelia.ebokus.view.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one for each page of a ViewPager, with the current page's dot filled. With
 * subtract one, the pager's last page gets no dot (the intro's trailing empty page).
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 4 dp in pixels; at density 2 this gives a radius of 8 px, and the outline is 8/3 ≈ 2.67 px
     * wide.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    /**
     * Receives the pager's events after this view, since the pager's own listener slot holds this
     * view.
     */
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private boolean mSubtractOne;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mFillPaint.setColor(Color.WHITE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setColor(Color.WHITE);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(mRadius / 3);
    }

    public void setSubtractOne(boolean subtractOne) {
        mSubtractOne = subtractOne;
        invalidate();
    }

    private int getDotCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        int count = mViewPager.getAdapter().getCount();
        // With subtract one, 5 pages give 4 dots. The max keeps an empty adapter at 0 dots instead
        // of -1.
        return Math.max(0, mSubtractOne ? count - 1 : count);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count == 0) {
            return;
        }
        float spacing = mRadius * 4;
        // Centers the row. With 3 dots, radius 8 and width 200, spacing is 32 and startX is (200 −
        // 64) / 2 = 68, so the dots sit at x = 68, 100 and 132.
        float startX = (getWidth() - spacing * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // With subtract one, selecting the last page leaves every dot unfilled, because no
            // index reaches it.
            canvas.drawCircle(startX + i * spacing, y, mRadius, i == mCurrentPage ? mFillPaint : mStrokePaint);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // Replaces any listener already set on the pager, so other code must listen through
        // setOnPageChangeListener.
        mViewPager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialItem) {
        setViewPager(view);
        setCurrentItem(initialItem);
    }

    /**
     * Needs setViewPager first, since it moves the pager.
     */
    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Nothing is cached, so a redraw picks up the adapter's new count.
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Updates the filled dot before passing the event on.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
