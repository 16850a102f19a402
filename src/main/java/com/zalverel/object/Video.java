/*
 * Video of a post, held only as its url.
 */
package com.zalverel.object;

import java.io.Serializable;

public class Video implements Serializable {
    public String url;

    public Video(String url) {
        this.url = url;
    }
}
