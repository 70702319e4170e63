/*
 * Builds the dashboard overview. A background task gathers all publish logs, the pending queue
 * count and the configured AI and image providers into one Snapshot. On success the controller
 * keeps the non-null logs, rebuilds the target filter and renders the tiles, chart and recent
 * table. Rendering reads only the cached logs, so changing the period or target filter recomputes
 * metrics through DashboardMetrics.summarize without reloading. The loading and refreshAgain flags
 * fold refresh requests that arrive during a load into a single follow-up load.
 */
package com.privaro.publisher.controller;

import com.privaro.publisher.model.DashboardMetrics;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.PublishLogService;
import com.privaro.publisher.service.PublishQueueService;
import com.privaro.publisher.util.LocaleManager;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.TilePane;
import javafx.util.StringConverter;

public class OverviewController {

    /**
     * A null id stands for all targets, and toString supplies the text the combo box shows.
     */
    public record TargetChoice(String id, String name) {
        @Override public String toString() { return name; }
    }

    /**
     * Carries everything the worker gathers off the FX thread back to the success handler as one
     * value.
     */
    private record Snapshot(List<PublishLog> logs, long pending, String provider, String imageProvider) {}

    @FXML private TilePane metricsTiles;
    @FXML private ComboBox<Integer> periodFilter;
    @FXML private ComboBox<TargetChoice> targetFilter;
    @FXML private Label totalValue, successValue, failureValue, pendingValue, rateValue;
    @FXML private Label activeTargetsValue, providerValue, imageProviderValue, updatedLabel;
    @FXML private Label chartPeriodLabel, insightsLabel;
    @FXML private ProgressBar successProgress;
    @FXML private Button refreshButton;
    @FXML private BarChart<String, Number> activityChart;
    @FXML private TableView<PublishLog> recentTable;
    @FXML private TableColumn<PublishLog, String> titleColumn;
    @FXML private TableColumn<PublishLog, String> targetColumn;
    @FXML private TableColumn<PublishLog, String> statusColumn;
    @FXML private TableColumn<PublishLog, String> dateColumn;

    private ResourceBundle bundle;
    /**
     * Empty until the first load succeeds, and it holds no null entries after that.
     */
    private List<PublishLog> logs = List.of();
    /**
     * True while updateTargets rebuilds the target list, so the programmatic selection change does
     * not trigger a render.
     */
    private boolean updatingFilters;
    private boolean loading;
    /**
     * Set when refresh is called during a load, and consumed by finishRefresh.
     */
    private boolean refreshAgain;
    /**
     * No-op defaults, so clicking a navigation button before setActions has been called does
     * nothing.
     */
    private Runnable newBatch = () -> {};
    private Runnable openLogs = () -> {};
    private Runnable openQueue = () -> {};

    @FXML
    public void initialize() {
        bundle = LocaleManager.getInstance().getResourceBundle();
        metricsTiles.prefTileWidthProperty().bind(Bindings.createDoubleBinding(
            () -> {
                // Four columns from 960 px up, two below, with 16 px between tiles. For example,
                // 1000 px gives (1000−48)/4 = 238, 700 px gives 342, and 400 px gives 192, which
                // is raised to the 220 minimum.
                int columns = metricsTiles.getWidth() >= 960 ? 4 : 2;
                return Math.max(220, Math.floor((metricsTiles.getWidth() - 16 * (columns - 1)) / columns));
            }, metricsTiles.widthProperty()));
        periodFilter.setAccessibleText(bundle.getString("overview.period.label"));
        targetFilter.setAccessibleText(bundle.getString("overview.column.target"));
        // The values are days, and 0 means the whole history; the converter maps it to
        // overview.period.all and the others to overview.period.7 or overview.period.30.
        periodFilter.getItems().setAll(7, 30, 0);
        periodFilter.setConverter(new StringConverter<>() {
            @Override public String toString(Integer days) {
                return bundle.getString(days == 0 ? "overview.period.all" : "overview.period." + days);
            }
            // Any typed text converts back to 7 days.
            @Override public Integer fromString(String string) { return 7; }
        });
        periodFilter.setValue(7);
        // Until the first load fills in the real targets, only the "all" entry exists.
        targetFilter.getItems().add(new TargetChoice(null, bundle.getString("overview.targets.all")));
        targetFilter.getSelectionModel().selectFirst();
        periodFilter.setOnAction(e -> renderMetrics());
        // Only the target filter is guarded, because updateTargets is the one place that changes a
        // filter programmatically; the refresh success handler then renders once explicitly.
        targetFilter.setOnAction(e -> { if (!updatingFilters) renderMetrics(); });

        titleColumn.setCellValueFactory(cell -> text(cell.getValue().getTitle()));
        targetColumn.setCellValueFactory(cell -> text(cell.getValue().getBlogName()));
        statusColumn.setCellValueFactory(cell -> text(statusText(cell.getValue())));
        statusColumn.setCellFactory(column -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused across rows, so stale status classes are removed first. The new
                // class comes from the row's log, not from the cell text.
                getStyleClass().removeAll("status-success", "status-failure");
                setText(empty ? null : item);
                if (!empty && getTableRow().getItem() != null) {
                    PublishLog log = getTableRow().getItem();
                    if (log.isSuccess()) getStyleClass().add("status-success");
                    else if (log.isFailed()) getStyleClass().add("status-failure");
                }
            }
        });
        dateColumn.setCellValueFactory(cell -> text(cell.getValue().getPublishDate() == null ? "—"
                : cell.getValue().getPublishDate().format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))));
        recentTable.setPlaceholder(new Label(bundle.getString("overview.empty")));
        // Keeps the chart left to right, so the days run in date order even when the scene's
        // orientation is right to left.
        activityChart.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        refresh();
    }

    private ReadOnlyStringWrapper text(String value) {
        return new ReadOnlyStringWrapper(value == null ? "—" : value);
    }

    private String statusText(PublishLog log) {
        // A log that is neither successful nor failed is shown as unknown.
        return bundle.getString(log.isSuccess() ? "overview.status.success" : log.isFailed()
                ? "overview.status.failed" : "overview.status.unknown");
    }

    public void setActions(Runnable newBatch, Runnable openLogs, Runnable openQueue) {
        this.newBatch = newBatch;
        this.openLogs = openLogs;
        this.openQueue = openQueue;
    }

    @FXML private void handleNewBatch() { newBatch.run(); }
    @FXML private void handleLogs() { openLogs.run(); }
    @FXML private void handleQueue() { openQueue.run(); }

    @FXML
    public void refresh() {
        // A request during a running load is only remembered, so at most one load runs and at most
        // one more is queued.
        if (loading) { refreshAgain = true; return; }
        loading = true;
        refreshButton.setDisable(true);

        Task<Snapshot> task = new Task<>() {
            // Runs on the worker thread and makes only service calls; all UI updates happen in the
            // handlers below.
            @Override protected Snapshot call() {
                ConfigService config = ConfigService.getInstance();
                return new Snapshot(PublishLogService.getInstance().getAllLogs(),
                        PublishQueueService.getInstance().getPendingCount(),
                        config.getAIProvider(),
                        config.getImageProvider());
            }
        };
        task.setOnSucceeded(e -> {
            Snapshot snapshot = task.getValue();
            logs = snapshot.logs().stream().filter(Objects::nonNull).toList();
            // Targets are rebuilt before rendering, so renderMetrics reads the restored target
            // selection.
            updateTargets();
            pendingValue.setText(number(snapshot.pending()));
            providerValue.setText(snapshot.provider());
            imageProviderValue.setText(snapshot.imageProvider());
            renderMetrics();
            updatedLabel.setText(MessageFormat.format(bundle.getString("overview.updated"),
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))));
            finishRefresh();
        });
        // On failure the previously loaded logs and tiles stay on screen; only the status label
        // changes.
        task.setOnFailed(e -> {
            updatedLabel.setText(bundle.getString("overview.refresh.failed"));
            finishRefresh();
        });
        Thread worker = new Thread(task, "dashboard-statistics");
        // As a daemon thread, the worker does not keep the JVM running after the UI closes.
        worker.setDaemon(true);
        worker.start();
    }

    private void finishRefresh() {
        loading = false;
        refreshButton.setDisable(false);
        if (refreshAgain) {
            refreshAgain = false;
            // Starts the queued load, which picks up any data that changed while the previous load
            // was running.
            refresh();
        }
    }

    /**
     * The first name seen for each blog id is kept, and the id itself is used when the name is
     * null. Entries are sorted by name, and the previous selection is restored by id; if that blog
     * is no longer in the logs, the selection falls back to the "all" entry.
     */
    private void updateTargets() {
        String selected = targetFilter.getValue() == null ? null : targetFilter.getValue().id();
        Map<String, String> targets = new LinkedHashMap<>();
        for (PublishLog log : logs) {
            if (log.getBlogId() != null) {
                targets.putIfAbsent(log.getBlogId(), log.getBlogName() == null ? log.getBlogId() : log.getBlogName());
            }
        }

        // Suppress the filter's action handler while the items are rebuilt
        updatingFilters = true;
        try {
            targetFilter.getItems().setAll(new TargetChoice(null, bundle.getString("overview.targets.all")));
            targets.entrySet().stream().sorted(Map.Entry.comparingByValue())
                    .forEach(entry -> targetFilter.getItems().add(new TargetChoice(entry.getKey(), entry.getValue())));
            targetFilter.setValue(targetFilter.getItems().stream()
                    .filter(target -> Objects.equals(target.id(), selected)).findFirst()
                    .orElse(targetFilter.getItems().getFirst()));
        } finally {
            updatingFilters = false;
        }
    }

    private void renderMetrics() {
        // A null period falls back to 7 days, and a null target means all targets.
        int days = periodFilter.getValue() == null ? 7 : periodFilter.getValue();
        String target = targetFilter.getValue() == null ? null : targetFilter.getValue().id();
        DashboardMetrics metrics = DashboardMetrics.summarize(logs, LocalDate.now(), days, target);

        totalValue.setText(number(metrics.total()));
        successValue.setText(number(metrics.successful()));
        failureValue.setText(number(metrics.failed()));
        activeTargetsValue.setText(number(metrics.activeTargets()));

        NumberFormat percent = NumberFormat.getNumberInstance(LocaleManager.getInstance().getCurrentLocale());
        percent.setMaximumFractionDigits(1);
        // Logs with unknown status are not counted, so the rate shows a dash when no log in range
        // succeeded or failed. The rate is a percentage, hence the division by 100 for the
        // progress bar.
        rateValue.setText(metrics.successful() + metrics.failed() == 0 ? "—"
                : percent.format(metrics.successRate()) + "%");
        successProgress.setProgress(metrics.successRate() / 100.0);
        // The insight is chosen in order: empty if no logs are in range, unknown if none has an
        // outcome, failures if any failed, and healthy otherwise.
        insightsLabel.setText(bundle.getString(metrics.total() == 0 ? "overview.insight.empty"
                : metrics.successful() + metrics.failed() == 0 ? "overview.insight.unknown"
                : metrics.failed() > 0 ? "overview.insight.failures" : "overview.insight.healthy"));
        // Any period other than 30, including the whole history (0), gets the 7-day chart caption.
        chartPeriodLabel.setText(bundle.getString(days == 30 ? "overview.chart.30" : "overview.chart.7"));

        XYChart.Series<String, Number> success = new XYChart.Series<>();
        XYChart.Series<String, Number> failure = new XYChart.Series<>();
        success.setName(bundle.getString("overview.status.success"));
        failure.setName(bundle.getString("overview.status.failed"));
        long max = 0;
        for (DashboardMetrics.DailyActivity day : metrics.activity()) {
            String label = day.date().format(DateTimeFormatter.ofPattern("dd/MM"));
            success.getData().add(new XYChart.Data<>(label, day.successful()));
            failure.getData().add(new XYChart.Data<>(label, day.failed()));
            max = Math.max(max, Math.max(day.successful(), day.failed()));
        }
        NumberAxis axis = (NumberAxis) activityChart.getYAxis();
        // Aims for about four whole-number ticks. A max of 10 gives tick 3 and upper bound 12,
        // while a max of 0 or 3 gives tick 1 and the minimum upper bound of 4.
        double tick = Math.max(1, Math.ceil(max / 4.0));
        axis.setAutoRanging(false);
        axis.setLowerBound(0);
        axis.setUpperBound(Math.max(4, Math.ceil(max / tick) * tick));
        axis.setTickUnit(tick);
        axis.setMinorTickVisible(false);
        // Replaces the previous series instead of adding to them, so each render shows exactly one
        // success and one failure series.
        activityChart.getData().setAll(success, failure);

        recentTable.getItems().setAll(metrics.recent());
    }

    private String number(long value) {
        // The formatter is built for the locale current at call time, so digit grouping follows a
        // language switch at the next render.
        return NumberFormat.getIntegerInstance(LocaleManager.getInstance().getCurrentLocale()).format(value);
    }
}
