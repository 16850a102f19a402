/*
 * Keeps the three menu lists, each starting empty and replaceable through its setter. filterById
 * searches only the categories.
 */
package com.zalverel.object;

import java.util.ArrayList;
import java.util.List;

/** The menu: categories, pages and links. */
public class CategoryPage {
    public List<Category> list_categories = new ArrayList<>();
    public List<Page> list_pages = new ArrayList<>();
    public List<URL> list_urls = new ArrayList<>();

    public List<Category> getList_categories() {
        return list_categories;
    }

    public void setList_categories(List<Category> list_categories) {
        this.list_categories = list_categories;
    }

    public List<Page> getList_pages() {
        return list_pages;
    }

    public void setList_pages(List<Page> list_pages) {
        this.list_pages = list_pages;
    }

    public List<URL> getList_urls() {
        return list_urls;
    }

    public void setList_urls(List<URL> list_urls) {
        this.list_urls = list_urls;
    }

    /**
     * Compares ids as text: id 12 matches "12" but not "012" or " 12". It returns the first match,
     * or null.
     */
    public Category filterById(String id) {
        for (Category c : list_categories) {
            if (String.valueOf(c.getId()).equals(id)) {
                return c;
            }
        }
        return null;
    }
}
