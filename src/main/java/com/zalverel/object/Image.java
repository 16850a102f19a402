package com.zalverel.object;

import java.io.Serializable;

/** One image of a post in its sizes; each size is read by ImageDeserializer. */
public class Image implements Serializable {
    public ImageStructure big_thumb;
    public ImageStructure medium;

    public static class ImageStructure implements Serializable {
        public String url;
        public int width;
        public int height;

        public ImageStructure(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    /** The one size kept in the database serves as every size. */
    public Image(String url, int width, int height) {
        big_thumb = medium = new ImageStructure(url, width, height);
    }

    public ImageStructure getBig_thumb() {
        return big_thumb;
    }

    public ImageStructure getMedium() {
        return medium;
    }

    /** The post's first image (else its featured image), big_thumb before medium; may be null. */
    public static ImageStructure of(Post post) {
        Image img = (post.list_images != null && !post.list_images.isEmpty()) ? post.list_images.get(0) : post.featuredImage;
        if (img == null) {
            return null;
        }
        return img.big_thumb != null && img.big_thumb.url != null ? img.big_thumb : img.medium;
    }
}
