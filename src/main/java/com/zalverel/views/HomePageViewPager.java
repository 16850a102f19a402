/*
 * Both touch entry points check enabled first, so while it is false the pager neither intercepts
 * touches from its children nor pages, and the children still get their events.
 */
package com.zalverel.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

// A ViewPager whose swiping is turned off while enabled is false.
public class HomePageViewPager extends ViewPager {
    /**
     * Public and read on every touch event, so a change takes effect at the next touch.
     */
    public boolean enabled = true;

    public HomePageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return enabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return enabled && super.onInterceptTouchEvent(event);
    }
}
