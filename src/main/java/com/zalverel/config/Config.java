/*
 * Shared constants: the all-posts slug, an articles label and an API logging switch.
 */
package com.zalverel.config;

public class Config {
    public static final String ALL_POSTS = "allposts";
    public static final String ARTICLES = "Articles";
    public static final boolean LOG_API_RESPONSES = false;
}
