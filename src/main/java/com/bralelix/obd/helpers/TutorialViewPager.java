/*
 * Watches every touch the pager receives. It records where a gesture began and which page was
 * showing, lets ViewPager handle the event unchanged, and on finger-up decides whether the gesture
 * was a horizontal swipe off an edge page. With no listener or no adapter, nothing is reported.
 */
package com.bralelix.obd.helpers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager that also reports a horizontal swipe past its first or its last page, where the pager
 * itself cannot move any further.
 */
public class TutorialViewPager extends ViewPager {

    public interface OnSwipeOutListener {
        void onSwipeOutAtStart();
        void onSwipeOutAtEnd();
    }

    private OnSwipeOutListener mListener;
    private float mStartDragX;
    private float mStartDragY;
    private int mStartItem;
    /**
     * The screen-scaled distance in pixels a finger must move before the motion counts as a drag.
     */
    private int mTouchSlop;

    public TutorialViewPager(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public TutorialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture is judged from the page it started on, so a swipe that only turns a page
        // is never reported.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mStartDragX = ev.getX();
            mStartDragY = ev.getY();
            mStartItem = getCurrentItem();
        }
        // The event goes to ViewPager first, so paging works as usual and its result is returned
        // untouched.
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mListener != null && getAdapter() != null) {
            float dx = ev.getX() - mStartDragX;
            float dy = ev.getY() - mStartDragY;
            // The move must pass the slop and be more horizontal than vertical: with a slop of 16,
            // dx = -40 and dy = 10 counts, while dx = 12 is ignored.
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                // A positive dx is a drag to the right, toward pages before the first; on a
                // one-page adapter a drag to the right reports start and a drag to the left
                // reports end.
                if (dx > 0 && mStartItem == 0) {
                    mListener.onSwipeOutAtStart();
                } else if (dx < 0 && mStartItem == getAdapter().getCount() - 1) {
                    mListener.onSwipeOutAtEnd();
                }
            }
        }
        return handled;
    }
}
