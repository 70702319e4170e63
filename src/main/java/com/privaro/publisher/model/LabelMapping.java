/*
 * Maps a label on one blog to a display name and color; toString falls back to the original label
 * when no custom name is set.
 */
package com.privaro.publisher.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

public class LabelMapping implements Serializable {
    @Setter @Getter private String blogId;
    @Setter @Getter private String originalLabel;
    @Setter @Getter private String customName;
    @Setter @Getter private String color;

    /**
     * The no-argument constructor leaves every field null.
     */
    public LabelMapping() {}

    public LabelMapping(String blogId, String originalLabel, String customName) {
        this.blogId = blogId;
        this.originalLabel = originalLabel;
        this.customName = customName;
    }

    @Override
    public String toString() {
        return customName != null ? customName : originalLabel;
    }
}
