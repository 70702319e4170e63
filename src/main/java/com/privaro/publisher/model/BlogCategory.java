/*
 * Holds a named, colored category and the ids of the blogs filed under it; toString gives the name
 * so a category can be shown directly in a list.
 */
package com.privaro.publisher.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class BlogCategory implements Serializable {
    @Setter @Getter private String id;
    @Setter @Getter private String name;
    @Setter @Getter private String color;
    @Setter @Getter private List<String> blogIds;

    public BlogCategory(String id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.blogIds = new ArrayList<>();
    }

    /**
     * The contains check keeps each id at most once in the list, while removeBlog drops the first
     * match and does nothing for an absent id.
     */
    public void addBlog(String blogId) {
        if (!blogIds.contains(blogId)) {
            blogIds.add(blogId);
        }
    }

    public void removeBlog(String blogId) {
        blogIds.remove(blogId);
    }

    @Override
    public String toString() {
        return name;
    }
}
