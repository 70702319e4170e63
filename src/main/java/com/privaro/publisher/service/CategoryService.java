/*
 * Keeps two in-memory lists, blog categories and per-blog label renames, which are read from JSON
 * files once when the single shared instance is created and written back in full after every
 * change. Each mutating method edits its list first and then calls the matching save, which writes
 * a temporary sibling file and renames it over the store. Loading repairs bad input: a missing or
 * blank categories file gives six seeded defaults, and a malformed file is moved aside before
 * those defaults are saved. Lookups scan the lists in order and compare ids with equals.
 */
package com.privaro.publisher.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.privaro.publisher.model.BlogCategory;
import com.privaro.publisher.model.LabelMapping;
import com.privaro.publisher.util.AppColors;
import com.privaro.publisher.util.AppPaths;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;

/**
 * Loads, mutates and persists the blog-category and label-mapping JSON stores,
 * and assigns blogs to categories and custom names to labels.
 */
@Log4j2
public class CategoryService {
    private static final String CATEGORIES_FILE = "blog_categories.json";
    private static final String LABELS_FILE = "label_mappings.json";

    /**
     * Built when the class initializes, so both stores are read from disk at that moment. Load
     * failures of the kinds caught in the load methods are logged rather than thrown.
     */
    private static final CategoryService INSTANCE = new CategoryService();

    /**
     * Pretty-printing indents the saved JSON. The same instance parses and writes both stores.
     */
    private final Gson gson;
    /**
     * Replaced wholesale on load. Every load path assigns a list, so it is not null after
     * construction.
     */
    private List<BlogCategory> categories;
    /**
     * Filled the same way as categories, but it never receives defaults.
     */
    private List<LabelMapping> labelMappings;

    private CategoryService() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // Categories load first and may write the defaults file immediately.
        loadCategories();
        loadLabelMappings();
    }

    public static CategoryService getInstance() {
        return INSTANCE;
    }

    private static void ensureParentDirExists(Path target) throws IOException {
        // Making the path absolute first means a bare file name still yields its working-directory
        // parent instead of null.
        final Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    /**
     * Moves an unparseable or unreadable store aside so it isn't lost when a fresh file is
     * written. The millisecond timestamp keeps successive backups from overwriting each other. A
     * failed move is only logged, which leaves the original where the next save will replace it.
     */
    private static void backupCorruptedFile(Path original, String prefix) {
        try {
            if (Files.exists(original)) {
                // Example: blog_categories.json with prefix blog_categories becomes
                // blog_categories_corrupted_ followed by the current milliseconds and .json, in
                // the same directory.
                Path backup = original.resolveSibling(
                        prefix + "_corrupted_" + System.currentTimeMillis() + ".json");
                Files.move(original, backup, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            log.warn("Failed to backup corrupted file, will attempt to create a new one later.");
        }
    }

    // Categories Management
    private void loadCategories() {
        Path path = AppPaths.dataFile(CATEGORIES_FILE);
        // A missing file is treated as a first run: defaults are seeded and saved at once, which
        // creates the file.
        if (Files.notExists(path)) {
            categories = new ArrayList<>();
            addDefaultCategories();
            return;
        }

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            // Blank or whitespace-only content gets the same defaults, and the save inside
            // addDefaultCategories overwrites the blank file.
            if (json == null || json.trim().isEmpty()) {
                categories = new ArrayList<>();
                addDefaultCategories();
                return;
            }
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // BlogCategory objects rather than maps.
            Type type = new TypeToken<List<BlogCategory>>() {
            }.getType();
            List<BlogCategory> loaded = gson.fromJson(json, type);
            // Gson returns null for a literal null document. That case becomes an empty list
            // without defaults, unlike a blank file.
            categories = loaded != null ? loaded : new ArrayList<>();
        } catch (JsonParseException e) {
            // The broken file is moved aside before the defaults are saved, so the save does not
            // destroy its contents.
            backupCorruptedFile(path, "blog_categories");
            categories = new ArrayList<>();
            addDefaultCategories();
            log.warn("Invalid categories file detected and recreated. Reason: {}", e.getMessage());
        } catch (IOException e) {
            // On a read error no defaults are added and nothing is written. The unreadable file is
            // moved aside, so the next save does not write this empty list over it.
            backupCorruptedFile(path, "blog_categories");
            categories = new ArrayList<>();
            log.error("Failed to load blog categories: {}", e.getMessage());
        }
    }

    public void saveCategories() throws IOException {
        Path path = AppPaths.dataFile(CATEGORIES_FILE);
        ensureParentDirExists(path);
        // Writing to a .tmp sibling and then renaming means a failure mid-write leaves the
        // previous store untouched. The atomic move either replaces the file completely or throws.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.TRUNCATE_EXISTING)) {
            gson.toJson(categories, writer);
        }
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Seeds six categories with fixed ids, display names and colours, then saves. If the save
     * fails, it is only logged, and the defaults exist only in memory until a later save succeeds.
     */
    private void addDefaultCategories() {
        categories.add(new BlogCategory("tech", "تقنية", AppColors.ACCENT));
        categories.add(new BlogCategory("health", "صحة", AppColors.SUCCESS));
        categories.add(new BlogCategory("sports", "رياضة", AppColors.DANGER));
        categories.add(new BlogCategory("news", "أخبار", AppColors.WARNING));
        categories.add(new BlogCategory("education", "تعليم", AppColors.PURPLE));
        categories.add(new BlogCategory("other", "أخرى", AppColors.GRAY));
        try {
            saveCategories();
        } catch (IOException e) {
            log.error("Failed to save default categories: {}", e.getMessage());
        }
    }

    public List<BlogCategory> getAllCategories() {
        // Only the list is copied. The BlogCategory objects are shared, so edits made through them
        // change the stored state but reach disk only at the next save.
        return new ArrayList<>(categories);
    }

    public void addCategory(BlogCategory category) throws IOException {
        // A duplicate id is logged and skipped without saving, and the caller gets no signal that
        // it was ignored.
        if (getCategoryById(category.getId()) != null) {
            log.warn("Category already exists, ignoring: {}", category.getId());
            return;
        }
        categories.add(category);
        saveCategories();
    }

    public void updateCategory(BlogCategory category) throws IOException {
        // An unknown id throws IllegalArgumentException here, before anything changes. The
        // replacement is appended, so an updated category moves to the end of the list.
        BlogCategory existing = getBlogCategory(category.getId());
        categories.remove(existing);
        categories.add(category);
        saveCategories();
    }

    public void deleteCategory(String categoryId) throws IOException {
        // An unknown id removes nothing, yet the file is still rewritten.
        categories.removeIf(c -> c.getId().equals(categoryId));
        saveCategories();
    }

    public BlogCategory getCategoryById(String id) {
        return categories.stream()
                .filter(c -> c.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Nothing here removes the blog from other categories, so a blog can sit in several. In that
     * case getCategoryForBlog returns the first one in list order.
     */
    public void assignBlogToCategory(String blogId, String categoryId) throws IOException {
        BlogCategory category = getBlogCategory(categoryId);
        category.addBlog(blogId);
        saveCategories();
    }

    @NotNull
    private BlogCategory getBlogCategory(String categoryId) {
        BlogCategory category = getCategoryById(categoryId);
        if (category == null) {
            log.warn("Category does not exist, ignoring: {}", categoryId);
            throw new IllegalArgumentException("التصنيف غير موجود");
        }
        return category;
    }

    public void unassignBlogFromCategory(String blogId, String categoryId) throws IOException {
        // Unlike assignment, an unknown category is a silent no-op that saves nothing.
        BlogCategory category = getCategoryById(categoryId);
        if (category != null) {
            category.removeBlog(blogId);
            saveCategories();
        }
    }

    // Labels Management
    private void loadLabelMappings() {
        Path path = AppPaths.dataFile(LABELS_FILE);
        // A missing label file is not created here. It first appears when setLabelCustomName
        // saves.
        if (Files.notExists(path)) {
            labelMappings = new ArrayList<>();
            return;
        }

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            if (json == null || json.trim().isEmpty()) {
                labelMappings = new ArrayList<>();
                return;
            }
            Type type = new TypeToken<List<LabelMapping>>() {
            }.getType();
            List<LabelMapping> loaded = gson.fromJson(json, type);
            labelMappings = loaded != null ? loaded : new ArrayList<>();
        } catch (JsonParseException e) {
            // Labels have no defaults, so after a bad file the store stays empty and is not
            // rewritten until the next save.
            backupCorruptedFile(path, "label_mappings");
            labelMappings = new ArrayList<>();
            log.warn("Invalid label mappings file detected and recreated. Reason: {}", e.getMessage());
        } catch (IOException e) {
            backupCorruptedFile(path, "label_mappings");
            labelMappings = new ArrayList<>();
            log.error("Failed to load label mappings: {}", e.getMessage());
        }
    }

    public void saveLabelMappings() throws IOException {
        Path path = AppPaths.dataFile(LABELS_FILE);
        ensureParentDirExists(path);
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.TRUNCATE_EXISTING)) {
            gson.toJson(labelMappings, writer);
        }
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Mappings are keyed by the pair of blog id and original label, and the first match wins.
     */
    private LabelMapping getLabelMapping(String blogId, String originalLabel) {
        return labelMappings.stream()
                .filter(m -> m.getBlogId().equals(blogId) && m.getOriginalLabel().equals(originalLabel))
                .findFirst()
                .orElse(null);
    }

    public BlogCategory getCategoryForBlog(String blogId) {
        return categories.stream()
                .filter(c -> c.getBlogIds().contains(blogId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Works as an upsert: an existing pair is edited in place, otherwise a new mapping is
     * appended. Either way the whole file is rewritten.
     */
    public void setLabelCustomName(String blogId, String originalLabel, String customName) throws IOException {
        LabelMapping existing = getLabelMapping(blogId, originalLabel);
        if (existing != null) {
            existing.setCustomName(customName);
        } else {
            labelMappings.add(new LabelMapping(blogId, originalLabel, customName));
        }
        saveLabelMappings();
    }

    public String getCustomLabelName(String blogId, String originalLabel) {
        LabelMapping mapping = getLabelMapping(blogId, originalLabel);
        // Falls back to the original label when no mapping exists or when its custom name is null.
        // For example, a label with no mapping is returned unchanged.
        return mapping != null && mapping.getCustomName() != null
                ? mapping.getCustomName()
                : originalLabel;
    }

    public List<LabelMapping> getLabelMappingsForBlog(String blogId) {
        // Stream.toList returns an unmodifiable list, but the mappings inside it are the live
        // stored objects.
        return labelMappings.stream()
                .filter(m -> m.getBlogId().equals(blogId))
                .toList();
    }
}
