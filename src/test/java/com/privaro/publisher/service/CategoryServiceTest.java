package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privaro.publisher.model.BlogCategory;
import com.privaro.publisher.util.AppPaths;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class CategoryServiceTest {

    private final CategoryService service = CategoryService.getInstance();

    @Test
    void categoriesAreAddedUpdatedAssignedAndDeleted() throws IOException {
        String id = "cat-" + UUID.randomUUID();
        service.addCategory(new BlogCategory(id, "Travel", "#112233"));
        service.addCategory(new BlogCategory(id, "Duplicate", "#000000"));
        assertEquals("Travel", service.getCategoryById(id).getName());

        service.assignBlogToCategory("blog-1", id);
        service.assignBlogToCategory("blog-1", id);
        assertEquals(List.of("blog-1"), service.getCategoryById(id).getBlogIds());
        assertEquals(id, service.getCategoryForBlog("blog-1").getId());

        BlogCategory renamed = new BlogCategory(id, "Trips", "#445566");
        service.updateCategory(renamed);
        assertEquals("Trips", service.getCategoryById(id).getName());
        assertThrows(IllegalArgumentException.class, () -> service.assignBlogToCategory("b", "missing"));
        assertThrows(IllegalArgumentException.class,
                () -> service.updateCategory(new BlogCategory("missing", "x", "#000000")));

        service.deleteCategory(id);
        assertNull(service.getCategoryById(id));
    }

    @Test
    void labelsKeepTheirOriginalNameUntilRenamed() throws IOException {
        String blog = "blog-" + UUID.randomUUID();
        assertEquals("java", service.getCustomLabelName(blog, "java"));
        service.setLabelCustomName(blog, "java", "Java");
        service.setLabelCustomName(blog, "java", "JVM");
        assertEquals("JVM", service.getCustomLabelName(blog, "java"));
        assertEquals(1, service.getLabelMappingsForBlog(blog).size());
    }

    @Test
    void storesThatCannotBeReadAreMovedAsideBeforeTheNextSave() throws Exception {
        // Saved by another editor as Windows-1252, which is not UTF-8.
        byte[] categories = "[{\"id\":\"caf\u00e9\",\"name\":\"Caf\u00e9\",\"color\":\"#112233\"}]"
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] labels = "[{\"blogId\":\"b\",\"originalLabel\":\"caf\u00e9\",\"customName\":\"Caf\u00e9\"}]"
                .getBytes(StandardCharsets.ISO_8859_1);
        Path dir = AppPaths.dataDir();
        Files.write(dir.resolve("blog_categories.json"), categories);
        Files.write(dir.resolve("label_mappings.json"), labels);
        // A second instance reads the stores at start, as the program's one does.
        Constructor<CategoryService> start = CategoryService.class.getDeclaredConstructor();
        start.setAccessible(true);
        try {
            CategoryService restarted = start.newInstance();
            restarted.addCategory(new BlogCategory("new", "New", "#000000"));
            restarted.setLabelCustomName("b", "java", "Java");

            assertArrayEquals(categories, Files.readAllBytes(backup(dir, "blog_categories_corrupted_")));
            assertArrayEquals(labels, Files.readAllBytes(backup(dir, "label_mappings_corrupted_")));
        } finally {
            for (String prefix : List.of("blog_categories_corrupted_", "label_mappings_corrupted_")) {
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : files.filter(f -> f.getFileName().toString().startsWith(prefix)).toList()) {
                        Files.delete(f);
                    }
                }
            }
            service.saveCategories();
            service.saveLabelMappings();
        }
    }

    private static Path backup(Path dir, String prefix) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
        }
    }
}
