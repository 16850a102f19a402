package com.zalverel.listener;

public interface OnPostSelectedListener {
    // Returns true when the tap opened a post.
    boolean onPostSelected(int position);
}
