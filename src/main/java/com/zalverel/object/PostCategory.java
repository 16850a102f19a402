package com.zalverel.object;

import java.io.Serializable;

/** A category of a post, by slug. */
public class PostCategory implements Serializable {
    public String slug;

    public PostCategory(String slug) {
        this.slug = slug;
    }

    public String getSlug() {
        return slug;
    }
}
