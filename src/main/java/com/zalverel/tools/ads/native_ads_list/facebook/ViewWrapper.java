package com.zalverel.tools.ads.native_ads_list.facebook;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ViewHolder that keeps the original view element as its item view.
 * this is only a wrapper of it.
 *
 * @param <V>
 */
public class ViewWrapper<V extends View> extends RecyclerView.ViewHolder {
    /**
     * Uses the given view as the item view with no extra binding.
     */
    public ViewWrapper(V itemView) {
        super(itemView);
    }
}
