/*
 * Manages categories (id, name, colour) and the links between a category and publishing targets.
 * initialize() gets the service singletons; if that throws, it shows the root-cause message,
 * disables the controls and stops there. Categories load synchronously into both the list and the
 * filter combo. WordPress targets load at once, while Blogger blogs are fetched on a background
 * thread and added to allTargets. displayAssignedBlogs and targetNameById read allTargets to turn
 * stored ids into names. Each handler writes through CategoryService and then reloads the list; an
 * IOException is shown in an error alert and logged.
 */
package com.privaro.publisher.controller;

import com.google.api.services.blogger.model.Blog;
import com.privaro.publisher.model.BlogCategory;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.service.BloggerService;
import com.privaro.publisher.service.CategoryService;
import com.privaro.publisher.service.WordPressSiteService;
import com.privaro.publisher.util.AppColors;
import com.privaro.publisher.util.LocaleManager;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class CategoriesController {
    private final LocaleManager localeManager = LocaleManager.getInstance();

    // FXML Components - Categories
    @FXML private ListView<BlogCategory> categoriesList;
    @FXML private TextField txtCategoryId;
    @FXML private TextField txtCategoryName;
    @FXML private ColorPicker colorPicker;

    // FXML Components - Assignments
    @FXML private ComboBox<BlogCategory> cmbCategoryFilter;
    @FXML private ComboBox<PublishTarget> cmbBlogToAssign;
    @FXML private ListView<String> assignedBlogsList;

    // FXML Components - Common
    @FXML private Label lblStatus;

    /**
     * Stays null if getInstance throws in initialize; in that case no handler setup or loading
     * happens.
     */
    private CategoryService categoryService;
    private BloggerService bloggerService;

    private ResourceBundle bundle;

    /** Every publishing target (Blogger + WordPress) currently on screen. */
    private List<PublishTarget> allTargets;

    /**
     * allTargets is filled in loadBlogs and grows when the Blogger fetch succeeds.
     */
    @FXML
    public void initialize() {
        bundle = localeManager.getResourceBundle();

        // Catching Throwable means errors during service setup are also reported, not just
        // exceptions.
        try {
            categoryService = CategoryService.getInstance();
            bloggerService = BloggerService.getInstance();
        } catch (Throwable t) {
            log.error("Failed to initialize controllers", t);
            // Use root-cause to show a single, clean message instead of nested wrapper messages
            String root = DashboardController.rootCauseMessage(t);
            safeSetStatus(root);
            // Disable main controls to avoid further errors
            disableUi();
            // Returning here skips loading and installing the listeners and cell factories, so the
            // disabled form stays empty.
            return;
        }

        // Load categories
        loadCategories();
        
        // Load blogs
        loadBlogs();
        
        // List selection listeners
        categoriesList.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // A null selection (cleared) leaves the form fields unchanged.
            if (newVal != null) {
                displayCategory(newVal);
            }
        });
        
        cmbCategoryFilter.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                displayAssignedBlogs(newVal);
            }
        });

        // Blog combo box: display each target by its toString()
        cmbBlogToAssign.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(PublishTarget target, boolean empty) {
                super.updateItem(target, empty);
                setText(empty || target == null ? null : target.toString());
            }
        });
        cmbBlogToAssign.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(PublishTarget target, boolean empty) {
                super.updateItem(target, empty);
                setText(empty || target == null ? null : target.toString());
            }
        });
    }

    private void loadCategories() {
        // Called after every change, so the blog counts in the cells are refreshed from the
        // service.
        List<BlogCategory> categories = categoryService.getAllCategories();
        categoriesList.getItems().setAll(categories);
        cmbCategoryFilter.getItems().setAll(categories);
        
        // Customize list view cell rendering
        categoriesList.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(BlogCategory category, boolean empty) {
                super.updateItem(category, empty);
                // Cells are reused, so an empty cell must reset its text, colour and bold style
                // left over from an earlier item.
                if (empty || category == null) {
                    setText(null);
                    setGraphic(null);
                    setTextFill(null);
                    getStyleClass().remove("text-bold");
                } else {
                    // A category named "Tech" with 3 blog ids shows as "Tech (3 " plus the
                    // bundle's count word plus ")".
                    setText(category.getName() + " (" + category.getBlogIds().size() + " " + bundle.getString("categories.blogs.count") + ")");
                    // Text in the category's own color
                    setTextFill(colorOf(category));
                    // The contains check stops a reused cell from adding the style class again on
                    // each update.
                    if (!getStyleClass().contains("text-bold")) {
                        getStyleClass().add("text-bold");
                    }
                }
            }
        });
    }

    private void loadBlogs() {
        // WordPress targets appear immediately; Blogger blogs are fetched in the background
        allTargets = new ArrayList<>(loadWordPressTargets());
        cmbBlogToAssign.getItems().setAll(allTargets);

        Task<List<Blog>> task = new Task<List<Blog>>() {
            @Override
            protected List<Blog> call() throws Exception {
                return bloggerService.getMyBlogs();
            }
        };

        // Blogger targets are added after the WordPress ones, and the combo is reset with the full
        // list.
        task.setOnSucceeded(e -> {
            for (Blog blog : task.getValue()) {
                allTargets.add(PublishTarget.ofBlogger(blog.getId(), blog.getName(), blog.getUrl()));
            }
            cmbBlogToAssign.getItems().setAll(allTargets);
            // Ids linked to Blogger blogs can only be turned into names now, so the current
            // category's list is redrawn.
            refreshAssignedBlogs();
        });

        // On failure allTargets keeps only the WordPress targets, and the status label reports the
        // error.
        task.setOnFailed(e -> {
            lblStatus.setText(bundle.getString("categories.error.load.blogs"));
        });

        new Thread(task).start();
    }

    /** All saved WordPress sites as targets. */
    private List<PublishTarget> loadWordPressTargets() {
        return WordPressSiteService.getInstance().getAllSites().stream()
                .map(PublishTarget::ofWordPress)
                .toList();
    }

    /** Re-display the assigned blogs of the currently selected category (names may have loaded). */
    private void refreshAssignedBlogs() {
        BlogCategory selected = cmbCategoryFilter.getSelectionModel().getSelectedItem();
        if (selected != null) {
            displayAssignedBlogs(selected);
        }
    }

    private void displayCategory(BlogCategory category) {
        txtCategoryId.setText(category.getId());
        txtCategoryName.setText(category.getName());
        
        colorPicker.setValue(colorOf(category));
    }

    /**
     * The category's stored color. A missing or invalid one gives the default color that a
     * cleared form shows.
     */
    private static Color colorOf(BlogCategory category) {
        try {
            return Color.web(category.getColor());
        } catch (Exception e) {
            return Color.web(AppColors.ACCENT);
        }
    }

    private void displayAssignedBlogs(BlogCategory category) {
        // With no targets loaded, no ids can be named, so the list is simply emptied.
        if (allTargets == null) {
            assignedBlogsList.getItems().clear();
            return;
        }

        // Ids with no matching target are dropped, so a linked Blogger blog does not appear until
        // the fetch has succeeded.
        List<String> names = category.getBlogIds().stream()
                .map(this::targetNameById)
                .filter(Objects::nonNull)
                .toList();
        assignedBlogsList.getItems().setAll(names);
    }

    /** Display name for a stored blog id, searched across all targets. */
    private String targetNameById(String targetId) {
        if (allTargets == null) {
            return null;
        }
        // A linear search that returns the first target with an equal id, or null when none
        // matches.
        return allTargets.stream()
                .filter(t -> t.getId().equals(targetId))
                .map(PublishTarget::toString)
                .findFirst()
                .orElse(null);
    }

    @FXML
    public void handleAddCategory() {
        // Trimmed first, so fields holding only spaces count as empty.
        String id = txtCategoryId.getText().trim();
        String name = txtCategoryName.getText().trim();
        
        if (id.isEmpty() || name.isEmpty()) {
            showError(bundle.getString("categories.error.fill.fields"));
            return;
        }
        
        // The picker colour is stored as a lowercase #rrggbb string.
        String color = toHexString(colorPicker.getValue());
        BlogCategory category = new BlogCategory(id, name, color);
        
        try {
            categoryService.addCategory(category);
            loadCategories();
            // The form is cleared only after a successful save, so a failed save keeps the input
            // for another try.
            clearFields();
            lblStatus.setText(bundle.getString("categories.success.added"));
        } catch (IOException e) {
            showError(MessageFormat.format(bundle.getString("categories.error.failed.add"), e.getMessage()));
        }
    }

    @FXML
    public void handleUpdateCategory() {
        BlogCategory selected = categoriesList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showError(bundle.getString("categories.error.select.category"));
            return;
        }
        
        String newName = txtCategoryName.getText().trim();
        if (newName.isEmpty()) {
            showError(bundle.getString("categories.error.enter.name"));
            return;
        }
        
        // The selected object is changed before saving. If the save throws, its old name and color
        // are put back. The id field is not used here, so ids cannot be renamed.
        String oldName = selected.getName();
        String oldColor = selected.getColor();
        selected.setName(newName);
        selected.setColor(toHexString(colorPicker.getValue()));
        
        try {
            categoryService.updateCategory(selected);
            loadCategories();
            lblStatus.setText(bundle.getString("categories.success.updated"));
        } catch (IOException e) {
            selected.setName(oldName);
            selected.setColor(oldColor);
            showError(MessageFormat.format(bundle.getString("categories.error.failed.update"), e.getMessage()));
        }
    }

    @FXML
    public void handleDeleteCategory() {
        BlogCategory selected = categoriesList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showError(bundle.getString("categories.error.select.category"));
            return;
        }
        
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("categories.confirm.delete.title"));
        alert.setHeaderText(bundle.getString("categories.confirm.delete.message"));
        alert.setContentText(selected.getName());
        
        // Closing the dialog without pressing a button gives an empty result, which is treated as
        // CANCEL.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            try {
                categoryService.deleteCategory(selected.getId());
                loadCategories();
                clearFields();
                lblStatus.setText(bundle.getString("categories.success.deleted"));
            } catch (IOException e) {
                showError(MessageFormat.format(bundle.getString("categories.error.failed.delete"), e.getMessage()));
            }
        }
    }

    @FXML
    public void handleAssignBlog() {
        // The category comes from the filter combo, not from the list selection used by the edit
        // handlers.
        BlogCategory category = cmbCategoryFilter.getSelectionModel().getSelectedItem();
        PublishTarget target = cmbBlogToAssign.getSelectionModel().getSelectedItem();
        
        if (category == null || target == null) {
            showError(bundle.getString("categories.error.select.both"));
            return;
        }
        
        try {
            // The stored link uses the target's id; displayAssignedBlogs maps it back to a name
            // through allTargets.
            categoryService.assignBlogToCategory(target.getId(), category.getId());
            loadCategories();
            // Reloading the list does not change the filter selection, so the assigned list is
            // redrawn explicitly.
            displayAssignedBlogs(category);
            lblStatus.setText(bundle.getString("categories.success.linked"));
        } catch (IOException e) {
            showError(MessageFormat.format(bundle.getString("categories.error.failed.link"), e.getMessage()));
        }
    }

    @FXML
    public void handleUnassignBlog() {
        BlogCategory category = cmbCategoryFilter.getSelectionModel().getSelectedItem();
        PublishTarget target = cmbBlogToAssign.getSelectionModel().getSelectedItem();
        
        if (category == null || target == null) {
            showError(bundle.getString("categories.error.select.both"));
            return;
        }
        
        try {
            // Same flow as assigning, but the link is removed.
            categoryService.unassignBlogFromCategory(target.getId(), category.getId());
            loadCategories();
            displayAssignedBlogs(category);
            lblStatus.setText(bundle.getString("categories.success.unlinked"));
        } catch (IOException e) {
            showError(MessageFormat.format(bundle.getString("categories.error.failed.unlink"), e.getMessage()));
        }
    }

    @FXML
    public void handleClose() {
        WorkspaceTabs.close(lblStatus);
    }

    private void clearFields() {
        txtCategoryId.clear();
        txtCategoryName.clear();
        // Same accent default that colorOf returns for a missing or invalid colour.
        colorPicker.setValue(Color.web(AppColors.ACCENT));
    }

    /**
     * showAndWait blocks until the user dismisses the alert, and the message is logged afterwards.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(bundle.getString("categories.error.title"));
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
        log.error(message);
    }

    /**
     * Each channel is scaled to 0–255 and truncated: 0.5 gives 127.5, which becomes 127 and then
     * "7f".
     */
    private String toHexString(Color color) {
        return String.format("#%02x%02x%02x",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

    /**
     * Each control is checked for null before it is disabled.
     */
    private void disableUi() {
        if (categoriesList != null) categoriesList.setDisable(true);
        if (cmbCategoryFilter != null) cmbCategoryFilter.setDisable(true);
        if (cmbBlogToAssign != null) cmbBlogToAssign.setDisable(true);
        if (txtCategoryId != null) txtCategoryId.setDisable(true);
        if (txtCategoryName != null) txtCategoryName.setDisable(true);
        if (colorPicker != null) colorPicker.setDisable(true);
        if (assignedBlogsList != null) assignedBlogsList.setDisable(true);
    }

    /**
     * When there is no status label, the message goes to the log instead.
     */
    private void safeSetStatus(String message) {
        if (lblStatus != null) {
            lblStatus.setText(message);
        } else {
            log.error(message);
        }
    }
}
