package com.zalverel.activity;

/** The Disqus comments page of a post, given as WebActivity.EXTRA_URL. */
public class DisscusCommentsActivity extends WebActivity {
}
