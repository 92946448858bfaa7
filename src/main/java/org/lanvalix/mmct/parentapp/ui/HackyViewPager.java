package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Looping pager for the media browser. Swiping can be switched off with setScroll(false). An
 * intercept listener, while set, is asked on each new touch; when it returns true the whole touch
 * goes to the pager and does nothing else (no swipe, nothing for the page under it).
 */
public class HackyViewPager extends LoopViewPager {

    public interface onInterceptTouch {
        /**
         * @return true to take the touch that is starting away from the pages
         */
        boolean onIntercept();
    }

    private boolean scrollEnabled = true;
    private onInterceptTouch interceptListener;
    /**
     * True from a touch-down the intercept listener took until that touch ends.
     */
    private boolean touchTaken;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScroll(boolean scroll) {
        scrollEnabled = scroll;
    }

    /**
     * A null listener stops intercepting new touches.
     */
    public void setInterceptListener(onInterceptTouch listener) {
        interceptListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && interceptListener != null
                && interceptListener.onIntercept()) {
            touchTaken = true;
            return true;
        }
        if (!scrollEnabled) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // A pinch zoom on a PhotoView page can leave ViewPager with a pointer index that no
            // longer exists; the event is then left to the page.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchTaken) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchTaken = false;
            }
            return true;
        }
        if (!scrollEnabled) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
