/*
 * Reports vertical scroll jumps of a ScrollView to one listener. Each jump is measured against a
 * baseline position that is reset only when the finger lifts. onScrollChanged keeps the latest
 * offset in currentScrollY, and onTouchEvent copies it into previousScrollY on ACTION_UP, so each
 * gesture is compared with where the previous one ended.
 */
package com.torvavel.kahani;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewWithListener extends ScrollView
{
    public interface OnScrollListener
    {
        public void onScrolledUp(int originalY, int scrolledY);
        public void onScrolledDown(int originalY, int scrolledY);
    }

    OnScrollListener scrollListener;
    int previousScrollY = 0;
    int currentScrollY = 0;

    public ScrollViewWithListener(Context context)
    {
        super(context);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        super.onScrollChanged(x, y, oldX, oldY);

        if (scrollListener != null)
        {
            // Moves of less than 100 pixels from the baseline are ignored. Below an offset of 500,
            // any larger move reports up, so a baseline of 0 and a y of 120 call onScrolledUp(0,
            // 120).
            if (Math.abs(y - previousScrollY) >= 100)
            {
                if (y >= 500 && y >= previousScrollY)
                {
                    scrollListener.onScrolledDown(previousScrollY, y);
                }
                else
                {
                    scrollListener.onScrolledUp(previousScrollY, y);
                }
            }

            currentScrollY = y;

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            previousScrollY = currentScrollY;
        }

        return super.onTouchEvent(ev);
    }

    public void setOnScrollListener(OnScrollListener listener)
    {
        scrollListener = listener;
    }
}
