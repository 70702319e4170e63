package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.privaro.publisher.model.BlogCategory;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.PublishingProfile;
import com.privaro.publisher.util.AppPaths;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Every JSON store moves a file it cannot read aside, so its next save does not overwrite it. */
class UnreadableStoresTest {

    /** A store's file, and a change that saves it, made on a store that has just read the file. */
    private record Store(String file, Executable saveAfterReading) {
    }

    /** A second instance of a singleton store, which reads its files at start as the program's one does. */
    private static <T> T started(Class<T> service) throws Exception {
        Constructor<T> start = service.getDeclaredConstructor();
        start.setAccessible(true);
        return start.newInstance();
    }

    @Test
    void aStoreThatCannotBeReadIsMovedAsideBeforeItsNextSave() throws Throwable {
        // Saved by another editor as Windows-1252, which is not UTF-8.
        byte[] unreadable = "[{\"name\":\"Caf\u00e9\"}]".getBytes(StandardCharsets.ISO_8859_1);
        List<Store> stores = List.of(
                new Store("blog_categories.json", () -> started(CategoryService.class)
                        .addCategory(new BlogCategory("new", "New", "#000000"))),
                new Store("label_mappings.json", () -> started(CategoryService.class)
                        .setLabelCustomName("b", "java", "Java")),
                new Store("wordpress_sites.json", () -> started(WordPressSiteService.class)
                        .addSite("Site", "https://site.example.org", "editor", "app pass")),
                new Store("publishing_profiles.json", () -> {
                    PublishingProfile profile = new PublishingProfile("blog-1");
                    profile.setAiProvider("gemini");
                    started(PublishingProfileService.class).saveProfile(profile);
                }),
                new Store("publish_queue.json", () -> started(PublishQueueService.class)
                        .createJob(PublishTarget.ofBlogger("blog-1", "Blog", null), null, List.of("Title"))),
                // The log is read on each use, not at start.
                new Store("publish_logs.json", () -> PublishLogService.getInstance()
                        .addLog(PublishLog.failure("Next", "Blog", "blog-1", null, "quota"))));
        for (Store store : stores) {
            Path file = AppPaths.dataFile(store.file());
            String backupPrefix = store.file().replace(".json", "_corrupted_");
            byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
            Files.write(file, unreadable);
            try {
                store.saveAfterReading().execute();
                try (Stream<Path> files = Files.list(file.getParent())) {
                    Path backup = files.filter(f -> f.getFileName().toString().startsWith(backupPrefix))
                            .findFirst().orElseThrow(() -> new AssertionError("no backup of " + store.file()));
                    assertArrayEquals(unreadable, Files.readAllBytes(backup), store.file());
                }
            } finally {
                try (Stream<Path> files = Files.list(file.getParent())) {
                    for (Path f : files.filter(f -> f.getFileName().toString().startsWith(backupPrefix)).toList()) {
                        Files.delete(f);
                    }
                }
                if (before == null) {
                    Files.deleteIfExists(file);
                } else {
                    Files.write(file, before);
                }
            }
        }
    }
}
