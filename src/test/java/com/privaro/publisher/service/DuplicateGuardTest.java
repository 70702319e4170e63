/*
 * Checks that a guard built from the shared publish log reports a title as already published only
 * for the blog target where it succeeded. Titles match regardless of case and of surrounding or
 * repeated spaces, and failed entries are ignored. recordPublished teaches the guard new titles,
 * while ALLOW_ALL reports nothing as published.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DuplicateGuardTest {

    @Test
    void remembersSuccessfulPostsPerTargetButNotFailures() {
        // A random blog id keeps this test's entries apart from anything already in the shared log
        // singleton, which persists across tests.
        String blog = "blog-" + UUID.randomUUID();
        PublishLogService logs = PublishLogService.getInstance();
        logs.addLog(PublishLog.success("  Hello   World ", "Blog", blog, "1", "https://b/1", null));
        logs.addLog(PublishLog.failure("Failed title", "Blog", blog, null, "boom"));

        // The guard is built after both entries are added, so it must see them when it reads the
        // log.
        DuplicateGuard guard = DuplicateGuard.fromPublishLog();
        PublishTarget target = PublishTarget.ofBlogger(blog, "Blog", "https://b");
        PublishTarget other = PublishTarget.ofBlogger(blog + "-other", "Other", "https://o");

        assertTrue(guard.alreadyPublished("hello world", target));
        assertFalse(guard.alreadyPublished("hello world", other));
        assertFalse(guard.alreadyPublished("Failed title", target));

        guard.recordPublished("New one", target);
        assertTrue(guard.alreadyPublished("new  ONE", target));
        assertFalse(DuplicateGuard.ALLOW_ALL.alreadyPublished("hello world", target));
    }
}
