/*
 * Shows the publish history in a filterable JavaFX table with summary counts, and lets the user
 * open a published post, view a row's details, clear the whole history or re-run a failed publish.
 * initialize builds the cell factories and filter choices before calling loadLogs, because
 * loadLogs rewrites the blog filter and applyFilters reads both combo boxes. loadLogs keeps the
 * unfiltered list in allLogs, and applyFilters derives the visible items from that snapshot, so a
 * filter change never calls the service. A retry publishes on a daemon thread, which resolves the
 * WordPress site or Blogger URL, then reloads the table on the FX thread through
 * Platform.runLater.
 */
package com.privaro.publisher.controller;

import com.google.api.services.blogger.model.Blog;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.WordPressSite;
import com.privaro.publisher.service.ArticlePublishingService;
import com.privaro.publisher.service.BloggerService;
import com.privaro.publisher.service.PublishLogService;
import com.privaro.publisher.service.WordPressSiteService;
import com.privaro.publisher.util.AppColors;
import com.privaro.publisher.util.LocaleManager;

import java.awt.Desktop;
import java.net.URI;
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;

import lombok.extern.log4j.Log4j2;

import org.kordamp.ikonli.javafx.FontIcon;

@Log4j2
public class PublishLogController {

    private final PublishLogService logService = PublishLogService.getInstance();
    private final LocaleManager localeManager = LocaleManager.getInstance();
    private final BloggerService bloggerService = BloggerService.getInstance();

    // Cache blogId -> blog URL, filled from the Blogger API on the first unknown lookup.
    private final Map<String, String> blogUrlCache = new HashMap<>();

    @FXML
    private TableView<PublishLog> tblLogs;
    @FXML
    private TableColumn<PublishLog, String> colStatus;
    @FXML
    private TableColumn<PublishLog, String> colTitle;
    @FXML
    private TableColumn<PublishLog, String> colBlog;
    @FXML
    private TableColumn<PublishLog, String> colCategory;
    @FXML
    private TableColumn<PublishLog, String> colDate;
    @FXML
    private TableColumn<PublishLog, String> colUrl;
    @FXML
    private TableColumn<PublishLog, Void> colRetry;

    @FXML
    private Label lblTotalCount;
    @FXML
    private Label lblSuccessCount;
    @FXML
    private Label lblFailedCount;
    @FXML
    private Label lblSuccessRate;
    @FXML
    private Label lblStatus;

    @FXML
    private ComboBox<String> cmbStatusFilter;
    @FXML
    private ComboBox<String> cmbBlogFilter;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnClearAll;

    /**
     * Set once in initialize; the status filter compares its selection against strings from this
     * bundle, so the choices and the comparisons must come from the same bundle.
     */
    private ResourceBundle bundle;
    /**
     * Null until the first successful load; applyFilters returns early while it is null.
     */
    private ObservableList<PublishLog> allLogs;
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @FXML
    public void initialize() {
        log.info("Initializing PublishLogController");
        bundle = localeManager.getResourceBundle();

        setupTableColumns();
        setupFilters();
        loadLogs();
    }

    private void setupTableColumns() {
        // Status column with color coding
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        // The cell value holds only the status string, so the draft flag is read from the row
        // item: SUCCESS plus isDraft shows the draft label in the warning color, SUCCESS alone
        // shows success, and any other status is shown as failed.
        colStatus.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                if (!empty && status != null) {
                    // The cell may not be attached to a row yet; a null row makes a successful
                    // draft show as plain success until the cell is updated again.
                    PublishLog row = getTableRow() != null ? getTableRow().getItem() : null;
                    if ("SUCCESS".equals(status) && row != null && row.isDraft()) {
                        setText("✎ " + bundle.getString("logs.status.draft"));
                        setTextFill(Color.web(AppColors.WARNING));
                    } else if ("SUCCESS".equals(status)) {
                        setText("✓ " + bundle.getString("logs.status.success"));
                        setTextFill(Color.web(AppColors.SUCCESS));
                    } else {
                        setText("✗ " + bundle.getString("logs.status.failed"));
                        setTextFill(Color.web(AppColors.DANGER));
                    }
                    // Cells are reused across rows, so the bold class is added only once and is
                    // removed again in the empty branch below.
                    if (!getStyleClass().contains("text-bold")) {
                        getStyleClass().add("text-bold");
                    }
                } else {
                    setText(null);
                    setGraphic(null);
                    getStyleClass().remove("text-bold");
                }
            }
        });

        // Title column
        colTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        colTitle.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String title, boolean empty) {
                super.updateItem(title, empty);
                if (!empty && title != null) {
                    setText(title);
                    // The tooltip carries the full title for titles cut off by the column width.
                    setTooltip(new Tooltip(title));
                } else {
                    setText(null);
                    setTooltip(null);
                }
            }
        });

        // Blog column
        colBlog.setCellValueFactory(new PropertyValueFactory<>("blogName"));

        // Category column
        colCategory.setCellValueFactory(data -> {
            // A null category is shown as "-" rather than an empty cell.
            String category = data.getValue().getCategory();
            return new SimpleStringProperty(category != null ? category : "-");
        });

        // Date column
        colDate.setCellValueFactory(data -> {
            // The publish date is formatted with the shared pattern, giving a year-month-day date
            // followed by 24-hour time.
            String formatted = data.getValue().getPublishDate().format(dateFormatter);
            return new SimpleStringProperty(formatted);
        });

        // URL column with hyperlink
        colUrl.setCellFactory(col -> new TableCell<>() {
            // One hyperlink per cell, reused for whatever row the cell shows; the action reads
            // getIndex() at click time, so it opens the URL of the row currently in the cell.
            private final Hyperlink link = new Hyperlink(bundle.getString("logs.view.post"));

            {
                link.setOnAction(e -> {
                    PublishLog log = getTableView().getItems().get(getIndex());
                    openUrl(log.getPostUrl());
                });
            }

            @Override
            protected void updateItem(String url, boolean empty) {
                super.updateItem(url, empty);
                // The index check covers reused cells whose index is past the end of a list that
                // has just shrunk after filtering or reloading.
                if (!empty && getIndex() < getTableView().getItems().size()) {
                    PublishLog log = getTableView().getItems().get(getIndex());
                    // The link appears only for successful rows that have a post URL; other rows
                    // get no graphic.
                    if (log.isSuccess() && log.getPostUrl() != null) {
                        setGraphic(link);
                    } else {
                        setGraphic(null);
                    }
                } else {
                    setGraphic(null);
                }
            }
        });

        // Retry column — failed rows can be re-published from this log entry
        colRetry.setCellFactory(col -> new TableCell<>() {
            // One button per cell, reused across rows like the hyperlink above.
            private final Button btn = new Button(bundle.getString("logs.retry.button"),
                    new FontIcon("fth-rotate-cw"));

            {
                btn.getStyleClass().add("warning");
                btn.setOnAction(e -> {
                    PublishLog logItem = getTableView().getItems().get(getIndex());
                    // The button is passed along so handleRetry can disable it once the retry
                    // starts.
                    handleRetry(logItem, btn);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && getIndex() < getTableView().getItems().size()) {
                    PublishLog logItem = getTableView().getItems().get(getIndex());
                    // Only failed rows get the retry button.
                    setGraphic(logItem.isFailed() ? btn : null);
                } else {
                    setGraphic(null);
                }
            }
        });

        // Double-click row to show details
        tblLogs.setRowFactory(tv -> {
            TableRow<PublishLog> row = new TableRow<>();
            // A double click on a non-empty row opens the details dialog; single clicks keep
            // normal selection.
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    showLogDetails(row.getItem());
                }
            });
            return row;
        });
    }

    private void setupFilters() {
        // Status filter
        cmbStatusFilter.getItems().addAll(
                bundle.getString("logs.filter.all"),
                bundle.getString("logs.status.success"),
                bundle.getString("logs.status.failed")
        );
        // Selecting the "all" entry first makes the initial load show every row.
        cmbStatusFilter.getSelectionModel().selectFirst();
        // Both combo boxes re-run applyFilters on every change, so the table always reflects the
        // current pair of selections.
        cmbStatusFilter.setOnAction(e -> applyFilters());

        // Blog filter (will be populated after loading logs)
        cmbBlogFilter.getItems().add(bundle.getString("logs.filter.all"));
        cmbBlogFilter.getSelectionModel().selectFirst();
        cmbBlogFilter.setOnAction(e -> applyFilters());
    }

    @FXML
    public void handleRefresh() {
        log.info("Refreshing publish logs");
        loadLogs();
    }

    @FXML
    public void handleClearAll() {
        log.info("Clear all logs requested");

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("logs.clear.confirm.title"));
        alert.setHeaderText(bundle.getString("logs.clear.confirm.header"));
        alert.setContentText(bundle.getString("logs.clear.confirm.content"));

        Optional<ButtonType> result = alert.showAndWait();
        // Only OK clears; closing the dialog or choosing cancel leaves the logs untouched.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            logService.clearAllLogs();
            // Reloading after the clear refreshes the table, the blog filter and the counts in one
            // step.
            loadLogs();
            lblStatus.setText(bundle.getString("logs.status.cleared"));
            log.info("All logs cleared");
        }
    }

    private void loadLogs() {
        try {
            List<PublishLog> logs = logService.getAllLogs();
            // allLogs is assigned before the blog filter is rebuilt, so any applyFilters triggered
            // by the combo box during the rebuild filters the new list.
            allLogs = FXCollections.observableArrayList(logs);

            // Populate blog filter
            Set<String> blogNames = logs.stream()
                    .map(PublishLog::getBlogName)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // The selection is saved before the items are replaced and put back afterwards; a blog
            // name with no remaining logs stays as the value and then matches no row.
            String currentBlogFilter = cmbBlogFilter.getValue();
            cmbBlogFilter.getItems().clear();
            cmbBlogFilter.getItems().add(bundle.getString("logs.filter.all"));
            cmbBlogFilter.getItems().addAll(blogNames.stream().sorted().toList());
            cmbBlogFilter.setValue(currentBlogFilter != null ? currentBlogFilter : bundle.getString("logs.filter.all"));

            applyFilters();
            // Counts are refreshed on every load, but only here and not in applyFilters.
            updateStatistics();

            lblStatus.setText(bundle.getString("logs.status.loaded"));
            log.info("Loaded {} publish logs", logs.size());
        } catch (Exception e) {
            log.error("Failed to load publish logs", e);
            lblStatus.setText(bundle.getString("logs.status.error.loading"));
        }
    }

    private void applyFilters() {
        if (allLogs == null) return;

        // A row must pass both filters; the result goes into a new list, so allLogs itself is
        // never narrowed.
        List<PublishLog> filtered = allLogs.stream()
                .filter(this::matchesStatusFilter)
                .filter(this::matchesBlogFilter)
                .toList();

        tblLogs.setItems(FXCollections.observableArrayList(filtered));
        // The link and retry cells hold no cell value, so a row that was empty before the new
        // items is not redrawn by setItems alone; refresh redraws every row.
        tblLogs.refresh();
    }

    private boolean matchesStatusFilter(PublishLog log) {
        String selected = cmbStatusFilter.getValue();
        // The selection is compared with the localized labels; for example, choosing the failed
        // label keeps only rows whose isFailed is true, and a label matching none of the three
        // passes every row.
        if (selected == null || selected.equals(bundle.getString("logs.filter.all"))) {
            return true;
        }

        if (selected.equals(bundle.getString("logs.status.success"))) {
            return log.isSuccess();
        } else if (selected.equals(bundle.getString("logs.status.failed"))) {
            return log.isFailed();
        }

        return true;
    }

    private boolean matchesBlogFilter(PublishLog log) {
        String selected = cmbBlogFilter.getValue();
        if (selected == null || selected.equals(bundle.getString("logs.filter.all"))) {
            return true;
        }

        // An exact name match; rows with a null blog name never match a chosen blog.
        return selected.equals(log.getBlogName());
    }

    private void updateStatistics() {
        // Counts come from the service, not from the filtered table, so they do not change when a
        // filter is applied.
        PublishLogService.PublishStatistics stats = logService.getStatistics();
        lblTotalCount.setText(String.valueOf(stats.total()));
        lblSuccessCount.setText(String.valueOf(stats.successful()));
        lblFailedCount.setText(String.valueOf(stats.failed()));
        // The rate is printed with one decimal, so a rate of 87.456 becomes "87.5%"; the decimal
        // separator follows the default locale.
        lblSuccessRate.setText(String.format("%.1f%%", stats.getSuccessRate()));
    }

    private void showLogDetails(PublishLog log) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(bundle.getString("logs.details.title"));
        alert.setHeaderText(log.getTitle());

        // Builds one line per field; category, URL, sharing and error lines appear only when their
        // values are present, and the status is shown as its raw value rather than the localized
        // table label.
        StringBuilder content = new StringBuilder();
        content.append(bundle.getString("logs.table.blog")).append(": ").append(log.getBlogName()).append("\n");
        content.append(bundle.getString("logs.table.status")).append(": ").append(log.getStatus()).append("\n");
        content.append(bundle.getString("logs.table.date")).append(": ").append(log.getPublishDate().format(dateFormatter)).append("\n");

        if (log.getCategory() != null) {
            content.append(bundle.getString("logs.table.category")).append(": ").append(log.getCategory()).append("\n");
        }

        if (log.isSuccess() && log.getPostUrl() != null) {
            content.append(bundle.getString("logs.table.url")).append(": ").append(log.getPostUrl()).append("\n");
        }

        if (log.getSharedTo() != null && !log.getSharedTo().isEmpty()) {
            // Share targets are joined into one line, separated by commas.
            content.append(bundle.getString("logs.shared.to")).append(": ").append(String.join(", ", log.getSharedTo())).append("\n");
        }

        if (log.getShareError() != null) {
            content.append(bundle.getString("logs.share.error")).append(": ").append(log.getShareError()).append("\n");
        }

        if (log.isFailed() && log.getErrorMessage() != null) {
            // The error message is set apart by a blank line and appears only for failed rows.
            content.append("\n").append(bundle.getString("logs.error.message")).append(":\n").append(log.getErrorMessage());
        }

        alert.setContentText(content.toString());
        alert.showAndWait();
    }

    /**
     * Re-runs a single failed publish in the background, then reloads the table
     * and reports the outcome.
     */
    private void handleRetry(PublishLog logEntry, Button btn) {
        log.info("Retrying failed publish for: {}", logEntry.getTitle());
        // Disabling the button blocks a second click on this cell while the first retry is
        // running.
        btn.setDisable(true);
        lblStatus.setText(MessageFormat.format(
                bundle.getString("logs.retry.in.progress"), logEntry.getTitle()));

        Thread t = new Thread(() -> {
            // resolveTarget and the Blogger URL lookup run on this worker thread, so blogUrlCache
            // is written from here as well as from any other retry started at the same time;
            // resolveBlogUrl is synchronized for that.
            PublishTarget target = resolveTarget(logEntry.getBlogId(), logEntry.getBlogName());
            // The original title and category are published again to the rebuilt target; the
            // returned log decides which message is shown.
            PublishLog result = ArticlePublishingService.publishArticle(
                    logEntry.getTitle(), target, logEntry.getCategory(), null);
            // UI work must happen on the FX thread, so the reload and the status text are handed
            // back through runLater.
            Platform.runLater(() -> {
                loadLogs();
                lblStatus.setText(MessageFormat.format(
                        bundle.getString(result.isSuccess() ? "logs.retry.success" : "logs.retry.failed"),
                        logEntry.getTitle()));
            });
        }, "retry-publish");
        // A daemon thread does not keep the application alive if it exits while a retry is
        // running.
        t.setDaemon(true);
        t.start();
    }

    /** Rebuilds the publish target for a log entry; matches WordPress sites by id first. */
    private PublishTarget resolveTarget(String blogId, String blogName) {
        // The stored blog id is looked up as a WordPress site id first; only when no site matches
        // is the entry treated as a Blogger blog.
        WordPressSite wpSite = WordPressSiteService.getInstance().getSiteById(blogId);
        if (wpSite != null) {
            return PublishTarget.ofWordPress(wpSite);
        }
        // The URL may be null if the Blogger lookup failed or did not return this id.
        return PublishTarget.ofBlogger(blogId, blogName, resolveBlogUrl(blogId));
    }

    /**
     * On a cache miss one getMyBlogs call caches every blog it returns; an id missing from that
     * result stays uncached, so each later lookup of it calls the API again, and a failed call is
     * only logged and yields null for an uncached id.
     */
    private synchronized String resolveBlogUrl(String blogId) {
        if (blogUrlCache.containsKey(blogId)) {
            return blogUrlCache.get(blogId);
        }
        try {
            List<Blog> blogs = bloggerService.getMyBlogs();
            for (Blog blog : blogs) {
                blogUrlCache.put(blog.getId(), blog.getUrl());
            }
        } catch (Exception e) {
            log.warn("Failed to resolve blog URL for fallback link building: {}", blogId, e);
        }
        return blogUrlCache.get(blogId);
    }

    /**
     * Called on the FX thread from the hyperlink; a null or empty URL, or a platform without
     * Desktop support, does nothing, while a malformed URI or a failed browse shows an error
     * dialog with the URL.
     */
    private void openUrl(String url) {
        try {
            if (url != null && !url.isEmpty()) {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI(url));
                    log.info("Opened URL: {}", url);
                }
            }
        } catch (Exception e) {
            log.error("Failed to open URL: {}", url, e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(bundle.getString("logs.error.title"));
            alert.setContentText(bundle.getString("logs.error.open.url") + ": " + url);
            alert.showAndWait();
        }
    }
}
