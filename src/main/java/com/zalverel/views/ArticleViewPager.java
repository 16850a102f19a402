/*
 * A plain ViewPager subclass that layouts can inflate through its two-argument constructor; it
 * adds no behaviour.
 */
package com.zalverel.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ArticleViewPager extends ViewPager {
    public ArticleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
