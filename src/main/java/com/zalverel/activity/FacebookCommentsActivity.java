package com.zalverel.activity;

/** The Facebook comments of a post: its page, given as WebActivity.EXTRA_URL. */
public class FacebookCommentsActivity extends WebActivity {
}
