/*
 * A StaggeredGridLayoutManager built from a span count and orientation, with no behaviour of its
 * own added.
 */
package com.zalverel.views;

import android.support.v7.widget.StaggeredGridLayoutManager;

public class CustomStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    public CustomStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
