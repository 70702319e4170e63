package com.privaro.publisher.model;

import java.util.List;

/**
 * On-page SEO metadata for a post: a meta description, a set of search tags, and an
 * image alt text.
 */
public record SeoMetadata(String description, List<String> tags, String imageAlt) {

    public SeoMetadata {
        // A null list becomes empty, and List.copyOf makes the tags immutable. A null element
        // throws NullPointerException.
        tags = tags == null ? List.of() : List.copyOf(tags);
    }

    public static SeoMetadata empty() {
        return new SeoMetadata(null, List.of(), null);
    }

    /**
     * Blank text counts as missing, the same as null.
     */
    public boolean hasDescription() {
        return description != null && !description.isBlank();
    }

    public boolean hasImageAlt() {
        return imageAlt != null && !imageAlt.isBlank();
    }
}
