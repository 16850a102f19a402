package com.zalverel.listener;

/** Web page loading progress: -1 page started, 0 show loading, 100 hide loading. */
public interface ProgressLoadListener {
    void onProgressChanged(int progress);
}
