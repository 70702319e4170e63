/*
 * Drives the main dashboard, where the user picks a target (a Blogger blog or a WordPress site), a
 * category and a spreadsheet of titles, then publishes them as a batch on a worker thread.
 * initialize creates the services, fills the pickers from worker tasks whose handlers update
 * controls on the FX thread, and wires the selection listeners. The chosen file, the combo
 * selection and selectedCategory together decide through checkReadyToStart whether Start is
 * enabled. A first run from the file, a retry of failed titles and a resumed queue job all pass
 * through runBatch, which binds the status label and progress bar to the task until
 * finishPublishing releases them. Side screens open as workspace tabs, and their leave and close
 * callbacks refresh the overview and reload lists.
 */
package com.privaro.publisher.controller;

import com.google.api.services.blogger.model.Blog;
import com.norsavo.updater.fx.UpdatePrompt;
import com.privaro.publisher.model.BatchPublishResult;
import com.privaro.publisher.model.BatchStatus;
import com.privaro.publisher.model.BlogCategory;
import com.privaro.publisher.model.PublishJob;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishPlatform;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.QueueItemStatus;
import com.privaro.publisher.service.ArticlePublishingService;
import com.privaro.publisher.service.BatchPublishingService;
import com.privaro.publisher.service.BloggerService;
import com.privaro.publisher.service.CategoryService;
import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.ExcelService;
import com.privaro.publisher.service.PublishLogService;
import com.privaro.publisher.service.PublishQueueService;
import com.privaro.publisher.service.PublishTargetResolver;
import com.privaro.publisher.service.PublishingProfileService;
import com.privaro.publisher.service.WordPressService;
import com.privaro.publisher.service.WordPressSiteService;
import com.privaro.publisher.util.LocaleManager;
import com.privaro.publisher.util.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import lombok.extern.log4j.Log4j2;

import org.kordamp.ikonli.javafx.FontIcon;

@Log4j2
public class DashboardController {

    /**
     * Classpath locations of the views that openScreen opens as workspace tabs; each call pairs
     * one with a title key and an icon name.
     */
    private static final String CATEGORIES_FXML = "/com/privaro/publisher/view/categories.fxml";
    private static final String SETTINGS_FXML = "/com/privaro/publisher/view/settings.fxml";
    private static final String PUBLISH_LOGS_FXML = "/com/privaro/publisher/view/publish_logs.fxml";
    private static final String WORDPRESS_SITES_FXML = "/com/privaro/publisher/view/wordpress_sites.fxml";
    private static final String QUEUE_FXML = "/com/privaro/publisher/view/publish_queue.fxml";

    /**
     * Source of the resource bundle and of the current language; handleLanguageChange and
     * reloadScene read it again after the locale changes instead of using the bundle field.
     */
    private final LocaleManager localeManager = LocaleManager.getInstance();

    @FXML
    private Label lblUserEmail;
    @FXML
    OverviewController overviewController;  // Auto-injected
    @FXML
    private TabPane workspaceTabs;
    @FXML
    private Tab publishingTab;
    @FXML
    private ComboBox<PublishTarget> cmbBlogs;
    @FXML
    private ComboBox<String> cmbCategoryFilter;
    @FXML
    private ComboBox<String> cmbLanguage;
    @FXML
    private Button btnThemeToggle;
    @FXML
    private Button btnUpdates;
    @FXML
    private FlowPane categoriesPane;
    @FXML
    private Label lblFilePath;
    @FXML
    private Button btnStart;
    @FXML
    private Button btnStop;
    @FXML
    private Button btnDeleteFile;
    @FXML
    private Button btnPreview;
    @FXML
    private Button btnBlogProfile;
    @FXML
    private Button btnQueue;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label lblStatus;

    @FXML
    private CheckBox chkSchedule;
    @FXML
    private DatePicker dpScheduleDate;
    @FXML
    private Spinner<Integer> spnScheduleHour;
    @FXML
    private Spinner<Integer> spnScheduleMinute;
    @FXML
    private Label lblScheduleStatus;
    @FXML
    private Button btnCancelSchedule;
    /**
     * Created in initialize; if creation throws, the remaining ones stay null and the dashboard is
     * left with its main controls disabled.
     */
    private ExcelService excelService;
    private BloggerService bloggerService;
    private CategoryService categoryService;
    private PublishLogService publishLogService;
    private ConfigService configService;

    /**
     * Bundle of the locale active when this view was built; every status text comes from it.
     */
    ResourceBundle bundle;
    /**
     * Spreadsheet chosen for publishing, or null when none; with the selected target and
     * selectedCategory it decides whether Start is enabled.
     */
    private File selectedExcelFile;
    /**
     * Name of the highlighted category card, or null; reset on every target change so a category
     * from another blog never carries over.
     */
    private String selectedCategory = null;
    /**
     * Unfiltered list of every known target; the blog picker shows either this list or a
     * category-filtered subset of it.
     */
    private List<PublishTarget> allTargets = new ArrayList<>();
    /** The latest category load; an older one that ends after it is ignored. */
    private Task<Map<String, Integer>> categoriesTask;
    /**
     * Scheduling row helper; it calls startPublishing when the scheduled time arrives.
     */
    private PublishScheduleControls schedule;
    /**
     * Opens the side screens as tabs of workspaceTabs.
     */
    private WorkspaceTabs workspace;

    /**
     * Message of the deepest cause of a throwable, or that cause's class name
     * when it carries no message.
     */
    public static String rootCauseMessage(Throwable t) {
        // Walks down the cause chain; the self-cause check stops at a throwable that names itself
        // as its cause.
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        String msg = cur.getMessage();
        // A blank message falls back to the class name, e.g. a RuntimeException wrapping an
        // IOException with no message yields "IOException".
        if (msg == null || msg.isBlank()) {
            msg = cur.getClass().getSimpleName();
        }
        return msg;
    }

    /** Maps an exception to a short, user-facing, localized message. */
    private String friendlyErrorMessage(Throwable t) {
        // A null throwable, as when a task ends failed without a stored exception, gets the
        // generic unknown-error text.
        if (t == null) {
            return bundle.getString("dashboard.error.unknown");
        }
        // Same descent as rootCauseMessage, so the type checks below test the innermost cause: a
        // wrapper whose root is a ConnectException gets the network message.
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        if (root instanceof UnknownHostException
                || root instanceof ConnectException
                || root instanceof SocketTimeoutException) {
            return bundle.getString("dashboard.error.network");
        }
        if (root instanceof GeneralSecurityException) {
            return bundle.getString("dashboard.error.auth");
        }
        // An IllegalStateException with text is shown as-is, so a readable sentence thrown that
        // way reaches the user unchanged; a blank message falls through to the generic form.
        if (root instanceof IllegalStateException
                && root.getMessage() != null && !root.getMessage().isBlank()) {
            return root.getMessage();
        }
        // Any other cause gets the generic text, a colon and the root cause's message or class
        // name.
        return bundle.getString("dashboard.error.unknown") + ": " + rootCauseMessage(root);
    }

    @FXML
    public void initialize() {
        // The update check is hidden in the portable build.
        boolean canCheckUpdates = !Boolean.getBoolean("publisher.portable");
        // Boolean.getBoolean is true only when the system property equals "true" in any case;
        // hiding and unmanaging the button together also removes its space in the layout.
        btnUpdates.setVisible(canCheckUpdates);
        btnUpdates.setManaged(canCheckUpdates);

        log.info("Initializing DashboardController");

        // Read once here; a later language change rebuilds the whole view instead of updating this
        // field.
        bundle = localeManager.getResourceBundle();

        // Populate Language ComboBox
        cmbLanguage.getItems().addAll(bundle.getString("language.arabic"), bundle.getString("language.english"));
        // The value is set before the action handler below is attached, so choosing the initial
        // language does not trigger a scene reload.
        cmbLanguage.setValue(localeManager.isRTL() ? bundle.getString("language.arabic") : bundle.getString("language.english"));

        cmbLanguage.setOnAction(e -> handleLanguageChange());

        updateThemeIcon();
        btnThemeToggle.setOnAction(e -> handleThemeToggle());

        // The last argument is the callback the schedule runs when the chosen time arrives; it
        // starts the same run as an immediate Start.
        schedule = new PublishScheduleControls(
                chkSchedule, dpScheduleDate, spnScheduleHour, spnScheduleMinute,
                lblScheduleStatus, btnCancelSchedule, this::startPublishing);

        // Wire the overview's call-to-action buttons to the dashboard's actions.
        overviewController.setActions(
                () -> workspaceTabs.getSelectionModel().select(publishingTab),
                this::handlePublishLogs,
                this::handleQueue);

        workspace = new WorkspaceTabs(workspaceTabs);
        // Returning to the first tab refreshes the overview so its figures include work done while
        // other tabs were open.
        workspaceTabs.getSelectionModel().selectedIndexProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue.intValue() == 0) {
                overviewController.refresh();
            }
        });

        // Initialize services defensively so failures are visible in UI and logged.
        try {
            log.debug("Initializing services");
            excelService = new ExcelService();
            bloggerService = BloggerService.getInstance();
            categoryService = CategoryService.getInstance();
            publishLogService = PublishLogService.getInstance();
            configService = ConfigService.getInstance();
            log.info("Services initialized successfully");
        } catch (Exception t) {
            log.error("Failed to initialize services", t);
            // Keep the UI alive but disabled to avoid the app appearing frozen.
            safeSetStatus(bundle.getString("dashboard.error.init.services") + ": " + rootCauseMessage(t));
            // Returning here skips the data loads and the selection listeners, so nothing below
            // calls into services that failed to start.
            disableUiOnInitFailure();
            return;
        }

        // The filter is filled and its first item selected before its listener exists, so that
        // selection does not trigger a filter pass; loadBlogs filters on its own.
        loadCategoryFilter();
        loadBlogs();
        loadUserEmail();
        updateQueueButton();

        // Each pick starts a new category load; the profile button is usable only while a target
        // is selected.
        cmbBlogs.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            btnBlogProfile.setDisable(newVal == null);
            if (newVal != null) {
                loadCategories(newVal);
            }
        });

        cmbCategoryFilter.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            filterBlogsByCategory();
        });
    }

    private void handleThemeToggle() {
        ThemeManager.getInstance().toggle();
        updateThemeIcon();
    }

    private void updateThemeIcon() {
        boolean dark = ThemeManager.getInstance().isDarkMode();
        btnThemeToggle.setGraphic(new FontIcon(dark ? "fth-sun" : "fth-moon"));
    }

    private void handleLanguageChange() {
        String selected = cmbLanguage.getValue();
        ResourceBundle currentBundle = localeManager.getResourceBundle();

        // The choice is compared with the label from the still-active bundle, which is where the
        // combo items came from; anything other than the Arabic label switches to English.
        if (selected.equals(currentBundle.getString("language.arabic"))) {
            localeManager.setLocale(LocaleManager.ARABIC);
        } else {
            localeManager.setLocale(LocaleManager.ENGLISH);
        }

        // The whole view is rebuilt so every string is taken from the new bundle.
        reloadScene();
    }

    private void reloadScene() {
        try {
            ResourceBundle newBundle = localeManager.getResourceBundle();
            // The new view is loaded with the new bundle; the file, target and category chosen
            // here are not passed to it.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/privaro/publisher/view/dashboard.fxml"), newBundle);
            Parent root = loader.load();

            // Screens sizes the new view like the scene it replaces, so the window keeps its size.
            Screens.show((Stage) lblStatus.getScene().getWindow(), root,
                    newBundle.getString("dashboard.title"));
        } catch (Exception e) {
            // A failed load is only logged, and the current view stays as it was although the
            // locale has already been changed.
            log.error("Failed to reload scene", e);
        }
    }

    private void loadCategoryFilter() {
        try {
            // The first entry is the localized all-categories text; filterBlogsByCategory
            // recognises it by comparing with the same bundle string.
            List<BlogCategory> categories = categoryService.getAllCategories();

            cmbCategoryFilter.getItems().clear();
            cmbCategoryFilter.getItems().add(bundle.getString("dashboard.category.all"));

            for (BlogCategory category : categories) {
                cmbCategoryFilter.getItems().add(category.getName());
            }

            cmbCategoryFilter.getSelectionModel().selectFirst();

        } catch (Exception ex) {
            // If categories can't be loaded, still make sure the control has something
            // selectable so the app doesn't look broken.
            cmbCategoryFilter.getItems().setAll(bundle.getString("dashboard.category.all"));
            cmbCategoryFilter.getSelectionModel().selectFirst();
            // The status line is reset to ready, so no earlier text remains.
            lblStatus.setText(bundle.getString("dashboard.status.ready"));
        }
    }

    private void disableUiOnInitFailure() {
        // Null checks let this run even when a control was not injected.
        if (btnStart != null) btnStart.setDisable(true);
        if (cmbBlogs != null) cmbBlogs.setDisable(true);
        if (cmbCategoryFilter != null) cmbCategoryFilter.setDisable(true);
    }

    /**
     * Falls back to standard error when the status label is missing, so the message is not lost.
     */
    private void safeSetStatus(String message) {
        if (lblStatus != null) {
            lblStatus.setText(message);
        } else {
            System.err.println(message);
        }
    }

    private void filterBlogsByCategory() {
        String selectedFilter = cmbCategoryFilter.getSelectionModel().getSelectedItem();
        String allCategoriesText = bundle.getString("dashboard.category.all");
        // A null selection or the all-categories entry shows every target; any other value filters
        // by the category with that exact name, fetched again from the service on each change.
        if (selectedFilter != null && !allCategoriesText.equals(selectedFilter)) {
            // Filter blogs by selected category
            BlogCategory category = categoryService.getAllCategories().stream()
                    .filter(c -> c.getName().equals(selectedFilter))
                    .findFirst()
                    .orElse(null);

            // When no category matches the name, the picker keeps the items it already holds; a
            // match keeps only targets whose id is in its blog id list, e.g. targets a, b and c
            // with ids a and c listed leave a and c.
            if (category != null) {
                List<PublishTarget> filteredTargets = allTargets.stream()
                        .filter(target -> category.getBlogIds().contains(target.getId()))
                        .toList();
                cmbBlogs.getItems().setAll(filteredTargets);
            }
        } else {
            // Show all blogs
            cmbBlogs.getItems().setAll(allTargets);
        }

        // do not auto-select an item; user must pick
    }

    private void loadUserEmail() {
        // The email lookup runs on a worker thread, and its success and failure handlers run on
        // the FX thread and touch only the label.
        Task<String> task = new Task<>() {
            @Override
            protected String call() throws Exception {
                return bloggerService.getUserEmail();
            }
        };
        task.setOnSucceeded(e -> {
            String email = task.getValue();
            // A null or empty email leaves the label's existing text.
            if (email != null && !email.isEmpty()) lblUserEmail.setText(email);
        });
        task.setOnFailed(e -> lblUserEmail.setText(bundle.getString("dashboard.status.not.connected")));
        Thread th = new Thread(task, "load-user-email");
        // Daemon, so a slow lookup does not keep the JVM running after the window closes.
        th.setDaemon(true);
        th.start();
    }

    /**
     * allTargets is replaced, never edited, so it always holds one of the complete lists built
     * here: WordPress only at first, then all targets after success, or WordPress only again after
     * failure.
     */
    private void loadBlogs() {
        // Show WordPress sites immediately; Blogger blogs follow once loaded.
        allTargets = new ArrayList<>(loadWordPressTargets());
        filterBlogsByCategory();

        Task<List<Blog>> task = new Task<>() {
            @Override
            protected List<Blog> call() throws Exception {
                return bloggerService.getMyBlogs();
            }
        };
        task.setOnSucceeded(e -> {
            List<PublishTarget> targets = new ArrayList<>();
            // Blogger blogs come first, then the WordPress sites, which are read again here
            // instead of reusing the earlier list.
            for (Blog blog : task.getValue()) {
                targets.add(PublishTarget.ofBlogger(blog.getId(), blog.getName(), blog.getUrl()));
            }
            targets.addAll(loadWordPressTargets());
            allTargets = targets;
            filterBlogsByCategory();
        });
        // The failure text uses the friendly message, while the full exception goes to the log
        // when one is stored.
        task.setOnFailed(e -> {
            Throwable ex = task.getException();
            lblStatus.setText(bundle.getString("dashboard.status.failed.loading.blogs") + ": " + friendlyErrorMessage(ex));
            if (ex != null) log.error("Failed to load blogs", ex);
            // Keep WordPress sites usable even when Blogger isn't connected.
            allTargets = new ArrayList<>(loadWordPressTargets());
            filterBlogsByCategory();
        });
        Thread th = new Thread(task, "load-blogs");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Each stored site becomes a WordPress target; Stream.toList returns an unmodifiable list, so
     * callers copy it before they change it.
     */
    private List<PublishTarget> loadWordPressTargets() {
        return WordPressSiteService.getInstance().getAllSites().stream()
                .map(PublishTarget::ofWordPress)
                .toList();
    }

    /**
     * Clearing the cards and the chosen category first keeps Start disabled for a Blogger target
     * until a card of the new blog is picked.
     */
    private void loadCategories(PublishTarget target) {
        categoriesPane.getChildren().clear();
        selectedCategory = null;

        lblStatus.setText(bundle.getString("dashboard.status.loading.categories"));
        Task<Map<String, Integer>> task = new Task<>() {
            @Override
            protected Map<String, Integer> call() throws Exception {
                // WordPress categories come from the site using the stored username and
                // application password; Blogger targets use their labels and post counts.
                if (target.getPlatform() == PublishPlatform.WORDPRESS) {
                    return new WordPressService().listCategories(
                            target.getUrl(), target.getWpUsername(), target.getWpApplicationPassword());
                }
                return bloggerService.getLabelsWithCount(target.getId());
            }
        };
        // Recorded before the thread starts, so this task's results are accepted only while it is
        // still the latest load.
        categoriesTask = task;
        task.setOnSucceeded(e -> {
            // A blog picked since this load began has its own load, so these cards would belong
            // to the previous blog.
            if (task != categoriesTask) return;
            Map<String, Integer> labelCountMap = task.getValue();
            if (labelCountMap.isEmpty()) {
                lblStatus.setText(bundle.getString("dashboard.status.no.categories"));
            } else {
                // The profile's default category is selected only when the loaded map contains
                // that exact name.
                String defaultCategory = PublishingProfileService.getInstance().resolve(target).defaultCategory();
                for (Map.Entry<String, Integer> entry : labelCountMap.entrySet()) {
                    VBox card = createCategoryCard(entry.getKey(), entry.getValue());
                    categoriesPane.getChildren().add(card);
                    // Pre-select the blog's default category, if it still exists.
                    if (entry.getKey().equals(defaultCategory)) {
                        selectCategoryCard(card, entry.getKey());
                    }
                }
                // The message receives two arguments: the number of categories and the target's
                // name.
                lblStatus.setText(MessageFormat.format(
                        bundle.getString("dashboard.status.categories.loaded"), labelCountMap.size(), target.getName()));
            }
            // Runs in both the empty and the filled case, so Start reflects the cleared or
            // pre-selected category.
            checkReadyToStart();
        });
        task.setOnFailed(e -> {
            if (task != categoriesTask) return;
            Throwable ex = task.getException();
            lblStatus.setText(MessageFormat.format(
                    bundle.getString("dashboard.status.failed.loading.categories"), friendlyErrorMessage(ex)));
            checkReadyToStart();
            if (ex != null) log.error("Failed to load categories", ex);
        });
        new Thread(task).start();
    }

    /**
     * Builds a clickable card with the name label first and the count label second;
     * handleEditProfile relies on the name label being the first child.
     */
    private VBox createCategoryCard(String labelName, int postCount) {
        VBox card = new VBox(5);
        card.getStyleClass().add("category-card");
        card.setAlignment(Pos.CENTER);

        Label nameLbl = new Label(labelName);
        nameLbl.getStyleClass().add("category-label");

        // The count and the bundle text are joined with no separator, so the bundle text supplies
        // any spacing.
        Label countLbl = new Label(postCount + bundle.getString("dashboard.article"));
        countLbl.getStyleClass().add("category-count");

        card.getChildren().addAll(nameLbl, countLbl);

        card.setOnMouseClicked(e -> selectCategoryCard(card, labelName));

        return card;
    }

    /**
     * Only one card is highlighted at a time: the selected style is removed from every card before
     * it is added to the picked one, and Start is checked again.
     */
    private void selectCategoryCard(VBox card, String labelName) {
        // Clear previous selection
        for (Node node : categoriesPane.getChildren()) {
            node.getStyleClass().remove("category-card-selected");
        }

        card.getStyleClass().add("category-card-selected");
        selectedCategory = labelName;
        checkReadyToStart();
    }

    @FXML
    public void handleUploadExcel() {
        FileChooser fileChooser = new FileChooser();
        // Only .xlsx files are offered; a cancelled dialog returns null and nothing changes.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        File file = fileChooser.showOpenDialog(btnStart.getScene().getWindow());
        if (file != null) {
            useExcelFile(file);
        }
    }

    /** Selects an Excel file for publishing and enables the Start button. */
    private void useExcelFile(File file) {
        // Start is enabled only if a target, and for a Blogger target a category, are also chosen.
        selectedExcelFile = file;
        lblFilePath.setText(file.getName());
        btnDeleteFile.setVisible(true);
        btnPreview.setDisable(false);
        checkReadyToStart();
    }

    @FXML
    public void handleGenerateTitles() {
        // The selected target may be null and is passed as is; a generated file comes back through
        // the callback and is selected like an uploaded one.
        PublishTarget target = cmbBlogs.getSelectionModel().getSelectedItem();
        new TitleGeneratorDialog(btnStart.getScene().getWindow(), target,
                file -> {
                    useExcelFile(file);
                    lblStatus.setText(MessageFormat.format(bundle.getString("titles.file.ready"), file.getName()));
                },
                this::friendlyErrorMessage).show();
    }

    @FXML
    public void handleDeleteFile() {
        // Preview is disabled and Start is checked again; a pending schedule still fires but finds
        // no file in startPublishing.
        selectedExcelFile = null;
        lblFilePath.setText(bundle.getString("dashboard.file.none"));
        btnDeleteFile.setVisible(false);
        btnPreview.setDisable(true);
        checkReadyToStart();

        log.info("Excel file removed");
    }

    @FXML
    public void handlePreview() {
        if (selectedExcelFile == null) {
            lblStatus.setText(bundle.getString("dashboard.preview.empty.file"));
            return;
        }

        // Titles are read on a worker thread so a large workbook does not block the UI; the dialog
        // opens on the FX thread from the success handler.
        Task<List<String>> readTask = new Task<>() {
            @Override
            protected List<String> call() throws Exception {
                return excelService.readTitles(selectedExcelFile);
            }
        };
        readTask.setOnSucceeded(e -> showPreviewDialog(readTask.getValue()));
        readTask.setOnFailed(e -> {
            log.error("Failed to read titles for preview", readTask.getException());
            lblStatus.setText(friendlyErrorMessage(readTask.getException()));
        });
        Thread th = new Thread(readTask, "preview-read-excel");
        th.setDaemon(true);
        th.start();
    }

    private void showPreviewDialog(List<String> titles) {
        // A null or empty title list shows the empty-file message instead of an empty dialog.
        if (titles == null || titles.isEmpty()) {
            lblStatus.setText(bundle.getString("dashboard.preview.empty.file"));
            return;
        }

        new ArticlePreviewDialog(titles, cmbBlogs.getSelectionModel().getSelectedItem(),
                this::friendlyErrorMessage).show();
    }

    @FXML
    public void handleEditProfile() {
        PublishTarget target = cmbBlogs.getSelectionModel().getSelectedItem();
        if (target == null) return;

        // The full category list lets the profile offer a valid default category.
        List<String> categories = new ArrayList<>();
        // Names are read back from the cards built by createCategoryCard, so the list holds
        // exactly the categories now shown and is empty when none are loaded.
        for (Node node : categoriesPane.getChildren()) {
            if (node instanceof VBox card && !card.getChildren().isEmpty()
                    && card.getChildren().get(0) instanceof Label nameLbl) {
                categories.add(nameLbl.getText());
            }
        }

        new PublishingProfileDialog(target, categories,
                message -> {
                    lblStatus.setText(message);
                    loadCategories(target); // reload so the profile's default category is pre-selected
                },
                this::friendlyErrorMessage).show();
    }

    private void checkReadyToStart() {
        PublishTarget target = cmbBlogs.getSelectionModel().getSelectedItem();
        // A WordPress target needs no category and a Blogger target needs a selected card: a
        // Blogger blog with a file but no card keeps Start disabled, while a WordPress site with a
        // file enables it.
        boolean categoryOk = target != null
                && (target.getPlatform() == PublishPlatform.WORDPRESS || selectedCategory != null);
        boolean ready = selectedExcelFile != null && categoryOk;
        btnStart.setDisable(!ready);
    }

    @FXML
    public void handleStart() {
        if (selectedExcelFile == null) {
            log.warn("Start button clicked but no Excel file selected");
            return;
        }

        // With scheduling on, the time must be strictly later than now; a missing time or one
        // already passed is rejected and nothing is scheduled.
        if (schedule.isRequested()) {
            LocalDateTime scheduledAt = schedule.scheduledTime();
            if (scheduledAt == null || !scheduledAt.isAfter(LocalDateTime.now())) {
                lblStatus.setText(bundle.getString("dashboard.schedule.error.past"));
                return;
            }
            // The schedule later calls startPublishing through its callback, and Start stays
            // disabled until then.
            schedule.schedule(scheduledAt);
            btnStart.setDisable(true);
            return;
        }
        startPublishing();
    }

    /** Publishes the titles of the selected Excel file as a batch run. */
    private void startPublishing() {
        // The selections are copied to locals now, so changes made in the UI while the batch runs
        // do not affect it.
        PublishTarget target = cmbBlogs.getSelectionModel().getSelectedItem();
        String category = selectedCategory;
        File excelFile = selectedExcelFile;

        if (target == null) {
            log.error("No blog selected");
            lblStatus.setText(bundle.getString("dashboard.error.no.blog.selected"));
            return;
        }
        // The file can be removed while a schedule is pending. Nothing is published then, and the
        // schedule row returns to its idle look.
        if (excelFile == null) {
            log.warn("Scheduled publishing fired with no Excel file selected");
            lblStatus.setText(bundle.getString("dashboard.file.none"));
            schedule.stopCountdown();
            schedule.setDisabled(false);
            return;
        }
        // The true flag below lets a fully successful run from this file clear the file selection.
        log.info("Starting auto-publishing process for file: {}", excelFile.getName());

        // The titles are read from the file and handed to the batch service;
        // the dashboard only renders the progress it reports back.
        runBatch(target, category, true, "dashboard.status.reading.excel",
                (service, delaySeconds, listener, cancelled) -> {
                    // Reading happens inside the runner, so it runs on the worker thread and its
                    // exceptions reach the task's failure handler.
                    List<String> titles = excelService.readTitles(excelFile);
                    log.info("Publishing {} title(s) to: {}",
                            titles == null ? 0 : titles.size(), target.getName());
                    return service.publishAll(titles, target, category, delaySeconds, listener, cancelled);
                });
    }

    /** Re-runs the batch with just the articles that failed last time. */
    private void retryFailed(List<String> titles, PublishTarget target, String category) {
        // The titles are those the previous result marked as failed, with the same target and
        // category; a retry never clears the selected file.
        log.info("Retrying {} failed article(s)", titles.size());
        runBatch(target, category, false, "dashboard.status.retrying",
                (service, delaySeconds, listener, cancelled) ->
                        service.publishAll(titles, target, category, delaySeconds, listener, cancelled));
    }

    /** Resumes a persisted batch, re-resolving its target. */
    private void resumeQueuedJob(PublishJob job) {
        // The target is rebuilt from the id and name stored in the job, and the log reports how
        // many of its items are still pending.
        PublishTarget target = PublishTargetResolver.resolve(job.getTargetId(), job.getTargetName());
        log.info("Resuming queued batch for: {} ({} pending)", target.getName(),
                job.countByStatus(QueueItemStatus.PENDING));
        runBatch(target, job.getCategory(), false, "dashboard.status.resuming",
                (service, delaySeconds, listener, cancelled) ->
                        service.resumeJob(job, target, delaySeconds, listener, cancelled));
    }

    /** Runs a batch publishing task off the FX thread. */
    private void runBatch(PublishTarget target, String category, boolean clearFileOnSuccess,
                          String preparingKey, BatchRunner runner) {
        // Called for every kind of run, including the one the schedule itself starts.
        schedule.stopCountdown();

        // The wait between articles comes from the target's publishing profile and is read on the
        // FX thread before the task starts.
        int delaySeconds = PublishingProfileService.getInstance().resolve(target).publishDelaySeconds();
        // Carries the result from the worker thread to the cancelled handler.
        AtomicReference<BatchPublishResult> outcome = new AtomicReference<>();

        // Off the FX thread: Excel parsing, Blogger calls and the pipeline wait.
        Task<BatchPublishResult> task = new Task<>() {
            @Override
            protected BatchPublishResult call() throws Exception {
                updateMessage(bundle.getString(preparingKey));
                // The task's own isCancelled is the stop check handed to the service, and the
                // listener below turns service events into status text and progress.
                BatchPublishResult result = runner.run(
                        BatchPublishingService.withSharedServices(), delaySeconds,
                        new BatchPublishingService.ProgressListener() {
                            @Override
                            public void onArticleStarted(int articleNumber, int total, String title) {
                                // The overview refresh touches controls, so it is posted to the FX
                                // thread; updateMessage needs no such posting because JavaFX
                                // applies it on the FX thread itself.
                                Platform.runLater(overviewController::refresh);
                                updateMessage(MessageFormat.format(
                                        bundle.getString("dashboard.status.writing.article"),
                                        articleNumber, total, title));
                            }

                            @Override
                            public void onStage(int articleNumber, int total, ArticlePublishingService.Stage stage) {
                                // Stages with no message key leave the previous text in place.
                                String key = stageMessageKey(stage);
                                if (key != null) {
                                    updateMessage(MessageFormat.format(bundle.getString(key), articleNumber, total));
                                }
                            }

                            @Override
                            public void onArticleFinished(int articleNumber, int total, PublishLog ignored) {
                                // Progress is articleNumber over total, e.g. article 3 of 8 puts
                                // the bar at 0.375.
                                updateProgress(articleNumber, total);
                                Platform.runLater(overviewController::refresh);
                            }

                            @Override
                            public void onArticleSkipped(int articleNumber, int total, String title) {
                                updateMessage(MessageFormat.format(
                                        bundle.getString("dashboard.status.skipping"),
                                        articleNumber, total, title));
                                updateProgress(articleNumber, total);
                                Platform.runLater(overviewController::refresh);
                            }

                            // Each call shows the seconds left and blocks the worker for one
                            // second; Task.cancel interrupts the thread, so the sleep throws
                            // InterruptedException back into the service.
                            @Override
                            public void onWaiting(int secondsRemaining) throws InterruptedException {
                                updateMessage(MessageFormat.format(
                                        bundle.getString("dashboard.status.waiting"), secondsRemaining));
                                Thread.sleep(1000); // one second of the countdown
                            }
                        },
                        this::isCancelled);
                outcome.set(result); // captured here: onCancelled gets a null value
                return result;
            }
        };

        // While bound, lblStatus cannot be set directly, so every path that writes to it during a
        // run unbinds it first.
        lblStatus.textProperty().bind(task.messageProperty());
        progressBar.progressProperty().bind(task.progressProperty());
        progressBar.setVisible(true);
        btnStart.setDisable(true);
        showStopButton(task);

        // finishPublishing comes first so lblStatus is unbound before the category reload and the
        // report write to it.
        task.setOnSucceeded(e -> {
            finishPublishing();
            BatchPublishResult result = task.getValue();
            // Counts are reloaded for the blog selected now, which may differ from the target that
            // was published to; a resume from the queue may run with none selected.
            if (cmbBlogs.getValue() != null) {
                loadCategories(cmbBlogs.getValue()); // refresh category article counts
            }
            updateQueueButton(); // the run may have produced a resumable job
            // Reported last: its failure report may start a retry, which binds lblStatus again.
            // The file is cleared only after the first run from the file, and only when every
            // title succeeded. Retries and resumes pass false because they do not publish the
            // selected file.
            reportOutcome(result, target, category, clearFileOnSuccess && result.status() == BatchStatus.SUCCESS);
        });
        task.setOnFailed(e -> {
            finishPublishing();
            // After a failure the file and selections remain, so Start is simply enabled again for
            // another try.
            btnStart.setDisable(false);
            Throwable ex = task.getException();
            lblStatus.setText(bundle.getString("dashboard.status.failed.execution") + ": " + friendlyErrorMessage(ex));
            if (ex != null) log.error("Failed to execute auto-publishing process", ex);
            updateQueueButton();
        });
        task.setOnCancelled(e -> {
            finishPublishing();
            btnStart.setDisable(false);
            updateQueueButton();
            // A batch that noticed the cancel and returned still has its partial counts reported,
            // without clearing the file.
            BatchPublishResult result = outcome.get();
            if (result == null) {
                // Cancelled before the batch returned a result.
                lblStatus.setText(bundle.getString("dashboard.status.cancelled"));
                return;
            }
            reportOutcome(result, target, category, false);
        });

        // Daemon, so an unfinished run does not keep the JVM alive after the window closes.
        Thread t = new Thread(task, "start-pipeline");
        t.setDaemon(true);
        t.start();
    }

    /** Updates status, clears the file on a clean run and reports failures. */
    private void reportOutcome(BatchPublishResult result, PublishTarget target,
                               String category, boolean clearFile) {
        // The label is written directly because the callers have already released its binding.
        lblStatus.setText(summarise(result));
        if (clearFile) {
            // Nothing left to publish from this file.
            clearSelectedFile();
        } else {
            // The failures may be retried, so keep the selection available.
            checkReadyToStart();
        }
        // Only a non-empty failure list opens the report dialog.
        if (!result.failed().isEmpty()) {
            showFailureReport(result, target, category);
        }
    }

    /** Shows the Stop button and binds it to cancel the running task. */
    private void showStopButton(Task<?> task) {
        btnStop.setVisible(true);
        btnStop.setManaged(true);
        btnStop.setDisable(false);
        // Stop only requests cancellation; it is disabled against a second press, and the label is
        // unbound so the stopping text stays until the task ends.
        btnStop.setOnAction(e -> {
            btnStop.setDisable(true);
            lblStatus.textProperty().unbind();
            lblStatus.setText(bundle.getString("dashboard.status.stopping"));
            task.cancel();
        });
    }

    /** Restores controls after a run ends (normally, cancelled, or failed). */
    private void finishPublishing() {
        // Unbinding comes before anything writes to lblStatus; the progress bar keeps its last
        // value.
        lblStatus.textProperty().unbind();
        progressBar.progressProperty().unbind();
        btnStop.setVisible(false);
        btnStop.setManaged(false);
        // Scheduling controls become usable again after any run, whatever its outcome.
        schedule.setDisabled(false);
    }

    /**
     * Used after a fully successful first run; with no file left, Start becomes disabled.
     */
    private void clearSelectedFile() {
        selectedExcelFile = null;
        lblFilePath.setText(bundle.getString("dashboard.file.none"));
        btnDeleteFile.setVisible(false);
        checkReadyToStart();
    }

    /** Localized one-line summary of a batch outcome. */
    private String summarise(BatchPublishResult result) {
        // One case per status, so the switch expression fails to compile if a status is added
        // without a case here; CANCELLED takes three numbers, e.g. 3 succeeded, 1 failed and 4 not
        // attempted.
        String summary = switch (result.status()) {
            case NOTHING_TO_PUBLISH -> bundle.getString("dashboard.status.nothing.to.publish");
            case ALL_SKIPPED -> MessageFormat.format(
                    bundle.getString("dashboard.status.batch.all.skipped"), result.skipped().size());
            case SUCCESS -> MessageFormat.format(
                    bundle.getString("dashboard.status.batch.success"), result.succeeded().size());
            case PARTIAL_SUCCESS -> MessageFormat.format(
                    bundle.getString("dashboard.status.batch.partial"),
                    result.succeeded().size(), result.failed().size());
            case FAILED -> MessageFormat.format(
                    bundle.getString("dashboard.status.batch.failed"), result.failed().size());
            case CANCELLED -> MessageFormat.format(
                    bundle.getString("dashboard.status.batch.cancelled"),
                    result.succeeded().size(), result.failed().size(), result.notAttempted());
        };
        // Skipped titles are reported in any outcome, except when they
        // already make up the whole outcome.
        boolean alreadyCounted =
                result.status() == BatchStatus.ALL_SKIPPED || result.status() == BatchStatus.NOTHING_TO_PUBLISH;
        // For example PARTIAL_SUCCESS with 2 skipped titles gets the skipped suffix appended,
        // while ALL_SKIPPED already states its count in its own text.
        if (!result.skipped().isEmpty() && !alreadyCounted) {
            summary += MessageFormat.format(
                    bundle.getString("dashboard.status.batch.skipped.suffix"), result.skipped().size());
        }
        return summary;
    }

    /** Lists the failed articles with their reasons; offers to retry them. */
    private void showFailureReport(BatchPublishResult result, PublishTarget target, String category) {
        // Each failure becomes a bullet line with its title and an indented reason, followed by a
        // blank line; a missing reason uses the unknown-error text.
        StringBuilder details = new StringBuilder();
        for (PublishLog failure : result.failed()) {
            details.append("• ").append(failure.getTitle()).append('\n')
                    .append("   ").append(failure.getErrorMessage() == null
                            ? bundle.getString("dashboard.status.unknown.error") : failure.getErrorMessage())
                    .append("\n\n");
        }

        // OK_DONE places the retry button where the platform puts the affirmative action, and its
        // text includes the failure count.
        ButtonType retry = new ButtonType(
                MessageFormat.format(bundle.getString("dashboard.batch.retry.button"), result.failed().size()),
                ButtonBar.ButtonData.OK_DONE);

        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(bundle.getString("dashboard.batch.report.title"));
        alert.setHeaderText(summarise(result));
        alert.getButtonTypes().setAll(retry, ButtonType.CLOSE);

        // trim drops the blank line after the last failure.
        TextArea area = new TextArea(details.toString().trim());
        area.setEditable(false);
        area.setWrapText(true);
        // The text area grows by three rows per failure, clamped between 4 and 16: 1 failure gives
        // 4 rows, 3 give 9, and 6 or more give 16.
        area.setPrefRowCount(Math.min(16, Math.max(4, result.failed().size() * 3)));
        alert.getDialogPane().setContent(area);
        alert.getDialogPane().setPrefWidth(520);

        // showAndWait blocks on the FX thread until closed; closing the dialog any other way
        // counts as Close.
        if (alert.showAndWait().orElse(ButtonType.CLOSE) == retry) {
            retryFailed(result.failedTitles(), target, category);
        }
    }

    /** Aborts a pending scheduled publish. */
    @FXML
    public void handleCancelSchedule() {
        // Start is checked again because it was disabled while the schedule was pending.
        schedule.cancel();
        checkReadyToStart();
        lblStatus.setText(bundle.getString("dashboard.schedule.cancelled"));
    }

    /** Maps a pipeline stage to the progress text shown for an article. */
    static String stageMessageKey(ArticlePublishingService.Stage stage) {
        // As a switch expression over the enum it must name every Stage; null means that stage
        // shows no text of its own.
        return switch (stage) {
            case GENERATING_CONTENT -> null; // already announced by onArticleStarted
            case TRANSLATING -> "dashboard.status.translating.title";
            case FETCHING_IMAGE -> "dashboard.status.fetching.image";
            case PUBLISHING -> "dashboard.status.publishing.article";
        };
    }

    /**
     * The one step that differs between a first run, a retry and a resume: each runner chooses
     * what to publish, while runBatch supplies the service, the delay, the progress listener and
     * the cancel check.
     */
    @FunctionalInterface
    interface BatchRunner {
        BatchPublishResult run(BatchPublishingService service, int delaySeconds,
                               BatchPublishingService.ProgressListener listener,
                               java.util.function.BooleanSupplier cancelled) throws Exception;
    }

    @FXML
    public void handleLogout() {
        try {
            log.info("User logging out");
            // Credentials are cleared before the view switch, so they stay cleared even when
            // loading the login view fails and the dashboard remains.
            bloggerService.clearCredentials();

            // The login view loads with the current locale's bundle and keeps the window's size.
            Screens.showLogin((Stage) lblStatus.getScene().getWindow());

            log.info("User logged out successfully");
        } catch (IOException e) {
            log.error("Failed to logout and return to login screen", e);
            lblStatus.setText(bundle.getString("dashboard.status.logout.failed"));
        }
    }

    // ==================== Menu Actions ====================

    @FXML
    public void handleCategories() {
        // Leaving the categories screen reloads the filter names and applies the filter again,
        // since category names and blog lists are read fresh from the service.
        openScreen(CATEGORIES_FXML, "categories.title", "fth-tag", () -> {
            // Refresh the category filter
            loadCategoryFilter();
            filterBlogsByCategory();
        }, null);
    }

    @FXML
    private void handleCheckForUpdates() {
        // An update prompt is looked up in the window's properties under its class; when none is
        // stored, the button does nothing.
        Object updates = btnUpdates.getScene().getWindow().getProperties().get(UpdatePrompt.class);
        if (updates instanceof UpdatePrompt update) {
            update.checkNow();
        }
    }

    @FXML
    public void handleSettings() {
        openScreen(SETTINGS_FXML, "settings.title", "fth-settings", null, null);
    }

    @FXML
    public void handleWordPressSites() {
        openScreen(WORDPRESS_SITES_FXML, "wordpress.sites.title", "fth-globe",
                this::loadBlogs, null); // a removed site must leave the picker
    }

    @FXML
    public void handlePublishLogs() {
        openScreen(PUBLISH_LOGS_FXML, "logs.title", "fth-list", null, null);
    }

    @FXML
    public void handleQueue() {
        // On leave the queue button is checked again; on close, a job picked in the queue screen
        // is resumed as a batch run.
        openScreen(QUEUE_FXML, "queue.title", "fth-clock", this::updateQueueButton, (PublishQueueController controller) -> {
            PublishJob jobToResume = controller.getJobToResume();
            if (jobToResume != null) {
                resumeQueuedJob(jobToResume);
            }
        });
    }

    /** Shows or hides the queue shortcut based on pending work. */
    private void updateQueueButton() {
        // Visible and managed are set together, so a hidden button leaves no gap in the layout.
        boolean hasResumable = !PublishQueueService.getInstance().getResumableJobs().isEmpty();
        btnQueue.setVisible(hasResumable);
        btnQueue.setManaged(hasResumable);
        // The queue's state also drives the overview's resume call-to-action.
        overviewController.refresh();
    }

    /**
     * Opens an FXML screen in the workspace tabs.
     *
     * @param onLeave extra action run after the overview is refreshed, or null
     * @param onClosed handed to the workspace with the screen's controller, or null
     */
    private <C> void openScreen(String fxmlPath, String titleKey, String icon,
                                Runnable onLeave, Consumer<C> onClosed) {
        try {
            // The leave action always refreshes the overview before running onLeave; an
            // IOException while loading the view is reported in the status line.
            workspace.open(fxmlPath, titleKey, icon, () -> {
                overviewController.refresh();
                if (onLeave != null) {
                    onLeave.run();
                }
            }, onClosed);
        } catch (IOException e) {
            handleWindowOpenError(titleKey, e);
        }
    }

    private void handleWindowOpenError(String key, IOException e) {
        // The exception message may be null; the title key is logged to identify which screen
        // failed.
        lblStatus.setText(e.getMessage());
        log.error("Failed to open window: {}", key, e);
    }
}
