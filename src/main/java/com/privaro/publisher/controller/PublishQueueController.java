/*
 * Lists resumable publish jobs from the queue service and shows the items of the selected job with
 * a colored status, so the user can resume or discard a job. loadJobs fills the list, enables the
 * buttons only when jobs exist and selects the first job, and the selection listener then fills
 * the item table through displayItems. Resume stores the selected job in jobToResume and closes
 * the view, while discard deletes the job after a confirmation and reloads the list.
 */
package com.privaro.publisher.controller;

import com.privaro.publisher.model.PublishJob;
import com.privaro.publisher.model.QueueItem;
import com.privaro.publisher.model.QueueItemStatus;
import com.privaro.publisher.service.PublishQueueService;
import com.privaro.publisher.util.AppColors;
import com.privaro.publisher.util.LocaleManager;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class PublishQueueController {

    private final PublishQueueService queueService = PublishQueueService.getInstance();
    private final LocaleManager localeManager = LocaleManager.getInstance();

    @FXML
    private ListView<PublishJob> jobsList;

    @FXML
    private TableView<QueueItem> itemsTable;
    @FXML
    private TableColumn<QueueItem, String> colItemStatus;
    @FXML
    private TableColumn<QueueItem, String> colItemTitle;

    @FXML
    private Label lblStatus;
    @FXML
    private Button btnResume;
    @FXML
    private Button btnDiscard;

    private ResourceBundle bundle;
    @Getter
    private PublishJob jobToResume;

    @FXML
    public void initialize() {
        bundle = localeManager.getResourceBundle();

        jobsList.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(PublishJob job, boolean empty) {
                super.updateItem(job, empty);
                if (empty || job == null) {
                    setText(null);
                } else {
                    // Only PENDING items count as remaining; for a job of 10 items with 4 no
                    // longer pending, the summary pattern receives the target name, 6 and 10.
                    long remaining = job.countByStatus(QueueItemStatus.PENDING);
                    setText(MessageFormat.format(bundle.getString("queue.job.summary"),
                            job.getTargetName(), remaining, job.total()));
                }
            }
        });

        // A null selection, such as after the list is emptied, clears the item table through
        // displayItems.
        jobsList.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, job) -> displayItems(job));

        colItemTitle.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getTitle()));
        // The status is carried as its enum name and parsed back with valueOf in the cell below,
        // which round-trips because name() and valueOf use the same constant names.
        colItemStatus.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getStatus().name()));
        colItemStatus.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String statusName, boolean empty) {
                super.updateItem(statusName, empty);
                if (empty || statusName == null) {
                    setText(null);
                    // Cells are reused, so the text fill is reset along with the text for empty
                    // rows.
                    setTextFill(null);
                } else {
                    QueueItemStatus status = QueueItemStatus.valueOf(statusName);
                    setText(statusLabel(status));
                    setTextFill(Color.web(statusColor(status)));
                }
            }
        });

        // The listener and cell factories are installed first, so the selectFirst inside loadJobs
        // already fills the item table.
        loadJobs();
    }

    private void loadJobs() {
        List<PublishJob> jobs = queueService.getResumableJobs();
        jobsList.getItems().setAll(jobs);

        // Resume and discard are disabled when there is nothing to select, since both return early
        // without a selection.
        boolean hasJobs = !jobs.isEmpty();
        btnResume.setDisable(!hasJobs);
        btnDiscard.setDisable(!hasJobs);
        lblStatus.setText(hasJobs
                ? MessageFormat.format(bundle.getString("queue.status.count"), jobs.size())
                : bundle.getString("queue.status.empty"));

        if (hasJobs) {
            jobsList.getSelectionModel().selectFirst();
        } else {
            // With no jobs there is no selection event, so the item table is cleared directly.
            itemsTable.getItems().clear();
        }
    }

    private void displayItems(PublishJob job) {
        // A null job shows an empty table; otherwise the job's items replace the table contents.
        itemsTable.getItems().setAll(job == null ? List.<QueueItem>of() : job.getItems());
    }

    @FXML
    public void handleResume() {
        PublishJob selected = jobsList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // Kept for callers of getJobToResume() once the window is closed.
        jobToResume = selected;
        closeWindow();
    }

    @FXML
    public void handleDiscard() {
        PublishJob selected = jobsList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("queue.confirm.discard.title"));
        alert.setHeaderText(bundle.getString("queue.confirm.discard.message"));
        alert.setContentText(selected.getTargetName());

        // Only OK deletes; closing the dialog is treated as CANCEL.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            queueService.deleteJob(selected.getId());
            log.info("Discarded queued batch for: {}", selected.getTargetName());
            // The reload refreshes the list, the buttons and the status text, and selects the
            // first remaining job.
            loadJobs();
        }
    }

    @FXML
    public void handleClose() {
        closeWindow();
    }

    private void closeWindow() {
        WorkspaceTabs.close(jobsList);
    }

    private String statusLabel(QueueItemStatus status) {
        // The switch expression covers all four statuses with no default, so adding a new status
        // without a case here fails to compile.
        return switch (status) {
            case PENDING -> bundle.getString("queue.status.pending");
            case SUCCEEDED -> bundle.getString("queue.status.succeeded");
            case FAILED -> bundle.getString("queue.status.failed");
            case SKIPPED -> bundle.getString("queue.status.skipped");
        };
    }

    private static String statusColor(QueueItemStatus status) {
        // Returns a color string that the status cell passes to Color.web; it uses the same four
        // cases as statusLabel.
        return switch (status) {
            case PENDING -> AppColors.GRAY;
            case SUCCEEDED -> AppColors.SUCCESS;
            case FAILED -> AppColors.DANGER;
            case SKIPPED -> AppColors.WARNING;
        };
    }
}
