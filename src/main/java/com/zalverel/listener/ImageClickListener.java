/*
 * Two image actions on a URL: save it, or launch images.
 */
package com.zalverel.listener;

public interface ImageClickListener {
    void saveImage(String url);

    void launchImages(String url);
}
