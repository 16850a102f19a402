/*
 * Flattens a Post into the fields that one list row needs, taking a single image through Image.of;
 * of() maps a list of posts in order.
 */
package com.zalverel.object;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A row of a post list. */
public class PostListItem {
    public int id;
    public String title;
    /**
     * Stays "" rather than null, and both sizes stay 0, when the post has no image or the chosen
     * size has no url.
     */
    public String image_url = "";
    public int image_width;
    public int image_height;
    public Date date;
    public int comments_count;
    public String custom1;
    public String excerpt;

    public PostListItem(Post post) {
        id = post.id;
        title = post.title;
        Image.ImageStructure img = Image.of(post);
        if (img != null && img.url != null) {
            image_url = img.url;
            image_width = img.width;
            image_height = img.height;
        }
        date = post.date;
        comments_count = post.comments_count;
        custom1 = post.custom1;
        excerpt = post.excerpt;
    }

    /** The rows of the given posts; none for null. */
    public static List<PostListItem> of(List<Post> posts) {
        List<PostListItem> items = new ArrayList<>();
        if (posts != null) {
            for (Post post : posts) {
                items.add(new PostListItem(post));
            }
        }
        return items;
    }
}
