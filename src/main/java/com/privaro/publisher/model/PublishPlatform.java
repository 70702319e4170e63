package com.privaro.publisher.model;

/**
 * Publishing destination type.
 */
public enum PublishPlatform {
    /**
     * PublishTarget.toString adds a WordPress suffix, while BLOGGER targets show the plain name.
     */
    BLOGGER,
    WORDPRESS
}
