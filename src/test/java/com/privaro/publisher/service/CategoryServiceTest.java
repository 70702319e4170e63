/*
 * Walks the CategoryService singleton through category add, update, blog assignment and delete,
 * and through custom label names per blog. Ids are random, so entries from other runs do not
 * collide. The first test deletes its category at the end, while label mappings stay stored under
 * their fresh blog id.
 */
package com.privaro.publisher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privaro.publisher.model.BlogCategory;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CategoryServiceTest {

    private final CategoryService service = CategoryService.getInstance();

    @Test
    void categoriesAreAddedUpdatedAssignedAndDeleted() throws IOException {
        String id = "cat-" + UUID.randomUUID();
        service.addCategory(new BlogCategory(id, "Travel", "#112233"));
        // Adding a second category with the same id is ignored, and the first name stays.
        service.addCategory(new BlogCategory(id, "Duplicate", "#000000"));
        assertEquals("Travel", service.getCategoryById(id).getName());

        service.assignBlogToCategory("blog-1", id);
        // Assigning the same blog twice keeps one entry, and the blog then maps back to this
        // category.
        service.assignBlogToCategory("blog-1", id);
        assertEquals(List.of("blog-1"), service.getCategoryById(id).getBlogIds());
        assertEquals(id, service.getCategoryForBlog("blog-1").getId());

        BlogCategory renamed = new BlogCategory(id, "Trips", "#445566");
        service.updateCategory(renamed);
        assertEquals("Trips", service.getCategoryById(id).getName());
        // Assigning to, or updating, an unknown category id throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.assignBlogToCategory("b", "missing"));
        assertThrows(IllegalArgumentException.class,
                () -> service.updateCategory(new BlogCategory("missing", "x", "#000000")));

        service.deleteCategory(id);
        assertNull(service.getCategoryById(id));
    }

    @Test
    void labelsKeepTheirOriginalNameUntilRenamed() throws IOException {
        String blog = "blog-" + UUID.randomUUID();
        // With no mapping the original label name comes back; renaming twice replaces the mapping
        // rather than adding a second one.
        assertEquals("java", service.getCustomLabelName(blog, "java"));
        service.setLabelCustomName(blog, "java", "Java");
        service.setLabelCustomName(blog, "java", "JVM");
        assertEquals("JVM", service.getCustomLabelName(blog, "java"));
        assertEquals(1, service.getLabelMappingsForBlog(blog).size());
    }
}
