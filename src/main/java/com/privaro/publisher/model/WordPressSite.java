package com.privaro.publisher.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A configured WordPress site: where it lives ({@link #siteUrl}) and the username and
 * <b>application password</b> used for it.
 */
@Setter
@Getter
@NoArgsConstructor
public class WordPressSite implements Serializable {

    /**
     * PublishTarget.ofWordPress uses this as the target id, which PublishingProfile.targetId
     * refers to.
     */
    private String id;
    private String name;
    private String siteUrl;
    private String username;
    private String applicationPassword;

    public WordPressSite(String id, String name, String siteUrl, String username, String applicationPassword) {
        this.id = id;
        this.name = name;
        this.siteUrl = siteUrl;
        this.username = username;
        this.applicationPassword = applicationPassword;
    }

    @Override
    public String toString() {
        // Only the name is returned, so username and password never appear in toString output. A
        // null name yields null.
        return name;
    }
}
