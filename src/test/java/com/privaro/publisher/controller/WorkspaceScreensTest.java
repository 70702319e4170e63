/*
 * Drives the app's workspace screens end to end on a live JavaFX toolkit. Each test loads an FXML
 * view with the current locale's bundle and reaches its controls through the loader's namespace.
 * It then fires controller handlers and checks both the controls and the singleton services
 * (config, categories, sites, logs, queue) those handlers write to. UI work is run on the FX
 * thread through fx, while waitFor polls asynchronous results from the test thread. Dialogs that
 * block a handler are answered by a poll queued with answerNextDialog just before the handler
 * runs. Because the services keep shared persisted state, tests tag their data with a random id or
 * a snapshot and undo it in a finally block.
 */
package com.privaro.publisher.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atlantafx.base.controls.PasswordTextField;

import com.privaro.publisher.model.BlogCategory;
import com.privaro.publisher.model.PublishJob;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.model.QueueItem;
import com.privaro.publisher.model.WordPressSite;
import com.privaro.publisher.provider.ContentGenerator;
import com.privaro.publisher.provider.ProviderRegistry;
import com.privaro.publisher.service.CategoryService;
import com.privaro.publisher.service.ConfigService;
import com.privaro.publisher.service.PublishLogService;
import com.privaro.publisher.service.PublishQueueService;
import com.privaro.publisher.service.WordPressSiteService;
import com.privaro.publisher.util.AppWindow;
import com.privaro.publisher.util.LocaleManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workspace screens (settings, categories, WordPress sites, publish logs, queue), each loaded
 * from its view and driven through its controller's own handlers; and a job resumed from the queue
 * tab, whose failure report's retry runs from the dashboard.
 */
class WorkspaceScreensTest {

    /**
     * Classpath folder of every FXML view; load and the tab test append a file name to it.
     */
    private static final String VIEW = "/com/privaro/publisher/view/";

    @BeforeAll
    static void startToolkit() {
        AppWindow.enablePreview();
        try {
            // Platform.startup may run only once per JVM; a second call throws
            // IllegalStateException, which the catch absorbs.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class started the toolkit first.
        }
        // Without this, closing the last window, such as an answered dialog, could end the FX
        // runtime, and every later fx call would then time out after 60 seconds.
        Platform.setImplicitExit(false);
    }

    /**
     * For English and then Arabic, opens every screen in a fresh TabPane and checks the tab
     * carries the localized title. It then checks the pane is empty once the screen is closed.
     */
    @Test
    void eachScreenOpensAsATabAndClosesInBothLanguages() throws Exception {
        // View, tab title, and the button that closes it (the logs close by their tab's own mark).
        String[][] screens = {
                {"settings.fxml", "settings.title", "settings.cancel.button"},
                {"categories.fxml", "categories.title", "categories.close.button"},
                {"wordpress_sites.fxml", "wordpress.sites.title", "wordpress.close.button"},
                {"publish_logs.fxml", "logs.title", null},
                {"publish_queue.fxml", "queue.title", "queue.close.button"}};
        LocaleManager locales = LocaleManager.getInstance();
        // Saved so the finally block puts the locale back for the tests that run afterwards.
        Locale before = locales.getCurrentLocale();
        try {
            for (Locale locale : List.of(LocaleManager.ENGLISH, LocaleManager.ARABIC)) {
                // The expected strings below are read through bundle() after this switch, so they
                // are compared in the same language the view was loaded in.
                locales.currentLocaleProperty().set(locale);
                for (String[] screen : screens) {
                    fx(() -> {
                        TabPane pane = new TabPane();
                        new WorkspaceTabs(pane).open(VIEW + screen[0], screen[1], "fth-settings", null, null);
                        // The pane was created empty just above, so its first tab is the one just
                        // opened.
                        Tab tab = pane.getTabs().getFirst();
                        assertEquals(bundle().getString(screen[1]), tab.getText());
                        if (screen[2] == null) {
                            // Here close is handed the tab's content node rather than the Tab
                            // itself.
                            WorkspaceTabs.close(tab.getContent());
                        } else {
                            // Buttons are matched by their localized text, not by fx:id, so a
                            // missing translation makes orElseThrow fail the test.
                            tab.getContent().lookupAll(".button").stream().map(Button.class::cast)
                                    .filter(b -> b.getText().equals(bundle().getString(screen[2])))
                                    .findFirst().orElseThrow().fire();
                        }
                        // The message names the view and the locale, so a failure shows which of
                        // the ten cases broke.
                        assertTrue(pane.getTabs().isEmpty(), screen[0] + " in " + locale);
                        // fx takes a Callable, so the block has to return a value even when it
                        // only asserts.
                        return null;
                    });
                }
            }
        } finally {
            locales.currentLocaleProperty().set(before);
        }
    }

    @Test
    void settingsAreSavedToConfigAndShownAgain() throws Exception {
        // The four keys that the save writes are snapshotted and written back in finally, even if
        // an assertion fails.
        ConfigService config = ConfigService.getInstance();
        Map<String, String> before = new HashMap<>();
        for (String key : List.of("openai.api.key", "ai.provider", "slug.type", "publish.delay")) {
            before.put(key, config.get(key));
        }
        try {
            fx(() -> {
                FXMLLoader view = load("settings.fxml");
                // The surrounding spaces check that the save trims the key; the config is expected
                // to hold "sk-test-key".
                this.<PasswordTextField>node(view, "txtOpenAIKey").setText(" sk-test-key ");
                this.<RadioButton>node(view, "rbGemini").setSelected(true);
                this.<RadioButton>node(view, "rbSlugEnglish").setSelected(true);
                this.<Slider>node(view, "sliderDelay").setValue(42);
                // Queued before handleSave, because the success alert waits for a click; the poll
                // runs inside the dialog's nested event loop and records its text.
                AtomicReference<String> said = answerNextDialog(ButtonType.OK);
                ((SettingsController) view.getController()).handleSave();
                assertEquals(bundle().getString("settings.save.success"), said.get());
                return null;
            });
            // Read after the FX task has returned, so the save has finished by now.
            assertEquals("sk-test-key", config.get("openai.api.key"));
            assertEquals("gemini", config.getAIProvider());
            assertEquals("english", config.getSlugType());
            assertEquals(42, config.getPublishDelay());

            // A second, fresh load proves the controls are filled from the config and not carried
            // over from the first view.
            fx(() -> {
                FXMLLoader view = load("settings.fxml");
                assertTrue(this.<RadioButton>node(view, "rbGemini").isSelected());
                assertFalse(this.<RadioButton>node(view, "rbOpenAI").isSelected());
                assertFalse(this.<RadioButton>node(view, "rbSlugAuto").isSelected());
                assertTrue(this.<Label>node(view, "lblSlugNote").isVisible());
                // The label is expected to read the slider value, a space, and the localized unit,
                // e.g. "42 " followed by that unit.
                assertEquals("42 " + bundle().getString("settings.publish.delay.unit"),
                        this.<Label>node(view, "lblDelayValue").getText());
                return null;
            });
        } finally {
            before.forEach(config::set);
            config.saveConfig();
        }
    }

    @Test
    void categoryIsAddedThenATargetIsLinkedAndShown() throws Exception {
        // The first eight characters of a random UUID keep names and ids unique in the shared
        // store across runs.
        String uid = UUID.randomUUID().toString().substring(0, 8);
        // The site is added through the service before the view loads, so it can appear among the
        // assignable targets.
        WordPressSite site = WordPressSiteService.getInstance()
                .addSite("Linked site " + uid, "https://linked-" + uid + ".example.org", "editor", "app pass");
        String categoryId = "cat-" + uid;
        try {
            fx(() -> {
                FXMLLoader view = load("categories.fxml");
                CategoriesController controller = view.getController();
                this.<TextField>node(view, "txtCategoryId").setText(categoryId);
                this.<TextField>node(view, "txtCategoryName").setText("Travel " + uid);
                controller.handleAddCategory();
                // first throws when nothing matches, so this line itself checks that the new
                // category shows in the list.
                first(this.<ListView<BlogCategory>>node(view, "categoriesList").getItems(),
                        c -> c.getId().equals(categoryId));

                ComboBox<BlogCategory> category = node(view, "cmbCategoryFilter");
                category.setValue(first(category.getItems(), c -> c.getId().equals(categoryId)));
                ComboBox<PublishTarget> target = node(view, "cmbBlogToAssign");
                target.setValue(first(target.getItems(), t -> t.getId().equals(site.getId())));
                controller.handleAssignBlog();
                // A linked WordPress target is expected to be listed as its name followed by "
                // (WordPress)".
                assertEquals(List.of("Linked site " + uid + " (WordPress)"),
                        this.<ListView<String>>node(view, "assignedBlogsList").getItems());
                return null;
            });
            // Confirms that the link reached CategoryService and is not only shown in the view.
            assertEquals(List.of(site.getId()),
                    CategoryService.getInstance().getCategoryById(categoryId).getBlogIds());
        } finally {
            CategoryService.getInstance().deleteCategory(categoryId);
            WordPressSiteService.getInstance().deleteSite(site.getId());
        }
    }

    @Test
    void wordPressSiteIsAddedAndAnInsecureUrlRefused() throws Exception {
        String uid = UUID.randomUUID().toString().substring(0, 8);
        WordPressSiteService sites = WordPressSiteService.getInstance();
        try {
            fx(() -> {
                FXMLLoader view = load("wordpress_sites.fxml");
                WordPressSitesController controller = view.getController();
                fillSite(view, "Site " + uid, " site-" + uid + ".example.org/ ");
                controller.handleAdd();
                assertEquals(bundle().getString("wordpress.success.added"),
                        this.<Label>node(view, "lblStatus").getText());
                assertTrue(this.<ListView<WordPressSite>>node(view, "sitesList").getItems().stream()
                        .anyMatch(s -> s.getSiteUrl().equals("https://site-" + uid + ".example.org")));

                // A plain-http URL is expected to be refused with an alert, not through the status
                // label, so that alert is answered.
                fillSite(view, "Plain " + uid, "http://plain-" + uid + ".example.org");
                AtomicReference<String> said = answerNextDialog(ButtonType.OK);
                controller.handleAdd();
                assertEquals(bundle().getString("wordpress.error.insecure.url"), said.get());
                return null;
            });
            assertTrue(sites.getAllSites().stream().anyMatch(s -> s.getName().equals("Site " + uid)));
            // The refused site must not have reached the service at all.
            assertTrue(sites.getAllSites().stream().noneMatch(s -> s.getName().equals("Plain " + uid)));
        } finally {
            // Cleanup matches the uid suffix, so both names are removed, including the refused one
            // if it was stored after all.
            for (WordPressSite site : sites.getAllSites()) {
                if (site.getName().endsWith(uid)) {
                    sites.deleteSite(site.getId());
                }
            }
        }
    }

    /**
     * Fills the four fields of the site form, always with the same username and password.
     */
    private void fillSite(FXMLLoader view, String name, String url) {
        this.<TextField>node(view, "txtName").setText(name);
        this.<TextField>node(view, "txtSiteUrl").setText(url);
        this.<TextField>node(view, "txtUsername").setText("editor");
        this.<TextField>node(view, "txtApplicationPassword").setText("abcd efgh ijkl");
    }

    @Test
    void logsAreFilteredByStatusAndBlogOverStatisticsOfAllEntries() throws Exception {
        PublishLogService logs = PublishLogService.getInstance();
        // Emptying the store first makes the counts exactly those of the four entries added below.
        logs.clearAllLogs();
        logs.addLog(PublishLog.success("A one", "Blog A", "a", "1", "https://a.example.org/1", null));
        logs.addLog(PublishLog.success("A two", "Blog A", "a", "2", "https://a.example.org/2", "News"));
        logs.addLog(PublishLog.failure("A three", "Blog A", "a", null, "quota"));
        logs.addLog(PublishLog.success("B one", "Blog B", "b", "3", "https://b.example.org/3", null));
        try {
            fx(() -> {
                FXMLLoader view = load("publish_logs.fxml");
                assertEquals("4", this.<Label>node(view, "lblTotalCount").getText());
                assertEquals("3", this.<Label>node(view, "lblSuccessCount").getText());
                assertEquals("1", this.<Label>node(view, "lblFailedCount").getText());
                // Three successes out of four give 75.0; the expected text is built with
                // String.format in the default locale, e.g. "75.0%" in English.
                assertEquals(String.format("%.1f%%", 75.0), this.<Label>node(view, "lblSuccessRate").getText());
                ComboBox<String> status = node(view, "cmbStatusFilter");
                ComboBox<String> blog = node(view, "cmbBlogFilter");
                // Setting a combo value alone is expected to refilter the table, with no separate
                // action.
                status.setValue(bundle().getString("logs.status.failed"));
                assertEquals(List.of("A three"), titles(view));
                status.setValue(bundle().getString("logs.status.success"));
                blog.setValue("Blog A");
                // The expected order, "A two" before "A one", is the reverse of the order the
                // entries were added.
                assertEquals(List.of("A two", "A one"), titles(view));
                // With the status back to all, the blog filter alone leaves the single Blog B
                // entry.
                status.setValue(bundle().getString("logs.filter.all"));
                blog.setValue("Blog B");
                assertEquals(List.of("B one"), titles(view));
                return null;
            });
        } finally {
            logs.clearAllLogs();
        }
    }

    /**
     * Titles of the rows the table holds after the current filters.
     */
    private List<String> titles(FXMLLoader view) {
        return this.<TableView<PublishLog>>node(view, "tblLogs").getItems().stream().map(PublishLog::getTitle).toList();
    }

    @Test
    void queuedJobShowsItsItemsAndIsDiscarded() throws Exception {
        PublishQueueService queue = PublishQueueService.getInstance();
        String uid = UUID.randomUUID().toString().substring(0, 8);
        // Two titles are expected to become two queue items of the new job.
        PublishJob job = queue.createJob(PublishTarget.ofBlogger("blog-" + uid, "Queue " + uid, null),
                null, List.of("First title", "Second title"));
        try {
            fx(() -> {
                FXMLLoader view = load("publish_queue.fxml");
                ListView<PublishJob> jobs = node(view, "jobsList");
                // Selecting the job is what fills the items table checked next.
                jobs.getSelectionModel().select(first(jobs.getItems(), j -> j.getId().equals(job.getId())));
                assertEquals(List.of("First title", "Second title"),
                        this.<TableView<QueueItem>>node(view, "itemsTable").getItems().stream()
                                .map(QueueItem::getTitle).toList());
                // Confirms the discard prompt; the dialog's text is not needed here.
                answerNextDialog(ButtonType.OK);
                ((PublishQueueController) view.getController()).handleDiscard();
                assertTrue(jobs.getItems().stream().noneMatch(j -> j.getId().equals(job.getId())));
                return null;
            });
            // The discarded job must also be gone from the service's resumable jobs, not just from
            // the list.
            assertTrue(queue.getResumableJobs().stream().noneMatch(j -> j.getId().equals(job.getId())));
        } finally {
            // Deleted again in case the test failed before the discard.
            queue.deleteJob(job.getId());
        }
    }

    @Test
    void onlyTheLastPickedSitesCategoriesShowWhenAnEarlierPickLoadsLast() throws Exception {
        MockWebServer slow = new MockWebServer();
        MockWebServer quick = new MockWebServer();
        // The one-second header delay makes the first pick's reply arrive after the second pick's.
        slow.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("[{\"name\":\"Earlier\",\"count\":1}]").setHeadersDelay(1, TimeUnit.SECONDS));
        quick.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("[{\"name\":\"Latest\",\"count\":2}]"));
        WordPressSiteService sites = WordPressSiteService.getInstance();
        // Both sites point at the local mock servers, so their category requests are answered from
        // the queued responses.
        WordPressSite first = sites.addSite("Slow site", slow.url("/").toString(), "editor", "app pass");
        WordPressSite second = sites.addSite("Quick site", quick.url("/").toString(), "editor", "app pass");
        try {
            FXMLLoader view = fx(() -> load("dashboard.fxml"));
            Label status = node(view, "lblStatus");
            // Waits for this failure status so that the dashboard's initial load is over before
            // the picks.
            waitFor(() -> status.getText().startsWith(bundle().getString("dashboard.status.failed.loading.blogs")));
            fx(() -> {
                ComboBox<PublishTarget> blogs = node(view, "cmbBlogs");
                // Both picks happen in one FX task, so the second is made well before the slow
                // server answers.
                blogs.setValue(first(blogs.getItems(), t -> t.getId().equals(first.getId())));
                blogs.setValue(first(blogs.getItems(), t -> t.getId().equals(second.getId())));
                return null;
            });
            // Proves the slow request really went out; without it the test could pass with no race
            // at all.
            assertNotNull(slow.takeRequest(5, TimeUnit.SECONDS));
            Callable<List<String>> cards = () -> this.<Parent>node(view, "categoriesPane")
                    .lookupAll(".category-label").stream().map(l -> ((Label) l).getText()).toList();
            // waitFor gives up silently after ten seconds; the assertion that follows is what
            // would fail.
            waitFor(() -> cards.call().contains("Latest"));
            // The slow site answers a second after it was asked.
            Thread.sleep(1500);
            // Once the slow reply has arrived, only the latest pick's category may be shown.
            assertEquals(List.of("Latest"), fx(cards));
        } finally {
            sites.deleteSite(first.getId());
            sites.deleteSite(second.getId());
            slow.shutdown();
            quick.shutdown();
        }
    }

    @Test
    void aScheduleThatFiresAfterItsFileWasRemovedPublishesNothingAndFreesTheRow() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // The FX thread's handler is saved so the finally block can put it back.
        Thread.UncaughtExceptionHandler before = fx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        try {
            FXMLLoader view = dashboardWith(
                    PublishTarget.ofBlogger("schedule-" + UUID.randomUUID(), "Schedule blog", null), errors);
            Label status = node(view, "lblStatus");
            DashboardController controller = view.getController();
            // What Upload and Start do, with a time half a second ahead in place of the next minute.
            Method useFile = DashboardController.class.getDeclaredMethod("useExcelFile", File.class);
            useFile.setAccessible(true);
            Field schedule = DashboardController.class.getDeclaredField("schedule");
            schedule.setAccessible(true);
            fx(() -> {
                // All three steps run in one FX task, so the file is removed before the
                // half-second schedule can fire.
                useFile.invoke(controller, new File("titles.xlsx"));
                ((PublishScheduleControls) schedule.get(controller)).schedule(LocalDateTime.now().plusNanos(500_000_000));
                controller.handleDeleteFile();
                return null;
            });
            waitFor(() -> status.getText().equals(bundle().getString("dashboard.file.none")));

            // No uncaught exception may have reached the FX thread's handler.
            assertEquals(List.of(), errors);
            assertEquals(bundle().getString("dashboard.file.none"), fx(status::getText));
            // An enabled schedule checkbox shows that the row was freed.
            assertFalse(fx(() -> this.<CheckBox>node(view, "chkSchedule").isDisabled()));
        } finally {
            fx(() -> {
                Thread.currentThread().setUncaughtExceptionHandler(before);
                return null;
            });
        }
    }

    @Test
    void retryFromTheFailureReportOfAResumedJobRunsWithoutAnErrorOnTheFxThread() throws Exception {
        // Every article fails at its writing, before anything leaves the machine.
        ProviderRegistry.register(new ContentGenerator() {
            // The id follows whatever provider the config currently selects, so it matches the
            // configured provider's id.
            public String id() { return ConfigService.getInstance().getAIProvider(); }
            public String displayName() { return "test"; }
            public boolean isConfigured() { return true; }
            public String generateArticle(String topic, String language) throws IOException {
                throw new IOException("quota exceeded");
            }
        });
        String blogId = "retry-" + UUID.randomUUID();
        PublishTarget target = PublishTarget.ofBlogger(blogId, "Retry blog", null);
        PublishQueueService queue = PublishQueueService.getInstance();
        // A queued job with one title; that title should fail at generation in both the resumed
        // run and the retry.
        PublishJob job = queue.createJob(target, null, List.of("Retried title"));
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = fx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        try {
            FXMLLoader view = dashboardWith(target, errors);
            Label status = node(view, "lblStatus");
            String loading = bundle().getString("dashboard.status.loading.categories");

            fx(() -> {
                ((DashboardController) view.getController()).handleQueue();
                Parent tab = (Parent) this.<TabPane>node(view, "workspaceTabs")
                        .getSelectionModel().getSelectedItem().getContent();
                @SuppressWarnings("unchecked")
                ListView<PublishJob> jobs = (ListView<PublishJob>) tab.lookup("#jobsList");
                jobs.getSelectionModel().select(first(jobs.getItems(), j -> j.getId().equals(job.getId())));
                ((Button) tab.lookup("#btnResume")).fire();
                return null;
            });
            // The report is up and the category reload that follows the run has ended.
            DialogPane report = waitForDialog(null, d -> !status.getText().equals(loading)
                    && !status.getText().equals(d.getHeaderText()));
            fx(() -> {
                ((Button) report.lookupButton(first(report.getButtonTypes(),
                        b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE))).fire();
                return null;
            });
            // Any showing dialog other than the report counts as the retry's result.
            DialogPane retried = waitForDialog(report, d -> true);
            fx(() -> {
                ((Button) retried.lookupButton(ButtonType.CLOSE)).fire();
                return null;
            });

            assertEquals(List.of(), errors);
            // One failure entry is expected from the resumed run and one from the retry, both for
            // the same title.
            assertEquals(List.of("Retried title", "Retried title"), PublishLogService.getInstance()
                    .getLogsByBlog(blogId).stream().map(PublishLog::getTitle).toList());
        } finally {
            fx(() -> {
                Thread.currentThread().setUncaughtExceptionHandler(before);
                return null;
            });
            ProviderRegistry.resetToBuiltIns();
            // Every job for this blog is removed, not just the one created here, since the run and
            // the retry may have left others.
            queue.getResumableJobs().stream().filter(j -> j.getTargetId().equals(blogId))
                    .forEach(j -> queue.deleteJob(j.getId()));
            PublishLogService.getInstance().clearLogsByBlog(blogId);
        }
    }

    // ---- helpers ----

    /**
     * The dashboard, with the FX thread's uncaught errors added to {@code errors}, once
     * {@code target} is picked and its labels have loaded.
     */
    private static FXMLLoader dashboardWith(PublishTarget target, List<Throwable> errors) throws Exception {
        // The handler is installed in the same FX task as the load, so errors raised during
        // loading are collected too.
        FXMLLoader view = fx(() -> {
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> errors.add(e));
            return load("dashboard.fxml");
        });
        // Read straight from the namespace because this static helper cannot use the instance
        // method node.
        Label status = (Label) view.getNamespace().get("lblStatus");
        // Blogger is not signed in here: its blogs, then the target's labels, fail to load.
        waitFor(() -> status.getText().startsWith(bundle().getString("dashboard.status.failed.loading.blogs")));
        fx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<PublishTarget> blogs = (ComboBox<PublishTarget>) view.getNamespace().get("cmbBlogs");
            // The target is added by hand, since it is not among the blogs the dashboard loaded
            // itself.
            blogs.getItems().add(target);
            blogs.setValue(target);
            return null;
        });
        // Waits until the label load started by this pick has left the loading status.
        waitFor(() -> !status.getText().equals(bundle().getString("dashboard.status.loading.categories")));
        return view;
    }

    private static ResourceBundle bundle() {
        // Looked up at each call, so it follows the current locale.
        return LocaleManager.getInstance().getResourceBundle();
    }

    /** Loads a view into a scene with its skins made, as on screen (combo boxes act only then). */
    private static FXMLLoader load(String view) throws Exception {
        // The bundle lets the view's %key texts resolve in the current locale.
        FXMLLoader loader = new FXMLLoader(WorkspaceScreensTest.class.getResource(VIEW + view), bundle());
        Parent root = loader.load();
        // A scene is needed before applyCss can make skins; it is never shown in a window.
        new Scene(root);
        root.applyCss();
        return loader;
    }

    private static <T> T first(List<T> items, Predicate<T> test) {
        // When nothing matches, NoSuchElementException fails the calling test.
        return items.stream().filter(test).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private <T> T node(FXMLLoader view, String fxId) {
        // Unchecked cast: a wrong type only shows up as a ClassCastException where the caller uses
        // the result.
        return (T) view.getNamespace().get(fxId);
    }

    /** Runs {@code work} on the FX thread and returns its result. */
    private static <T> T fx(Callable<T> work) throws Exception {
        // An exception thrown on the FX thread comes back from get wrapped in ExecutionException;
        // waiting over 60 seconds throws TimeoutException. Called from the FX thread itself, the
        // task could not run until get gave up.
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }


    /** Waits, for ten seconds at most, until {@code done} holds on the FX thread. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // 100 tries of 100 ms each give about ten seconds, plus the FX round trips; on timeout it
        // returns without failing.
        for (int i = 0; i < 100 && !fx(done); i++) {
            Thread.sleep(100);
        }
    }

    /** The showing dialog other than {@code previous}, once {@code ready} holds for it. */
    private static DialogPane waitForDialog(DialogPane previous, Predicate<DialogPane> ready) throws Exception {
        waitFor(() -> showingDialog(previous) != null && ready.test(showingDialog(previous)));
        DialogPane dialog = fx(() -> showingDialog(previous));
        // Fails the test if no matching dialog showed up within the wait.
        assertNotNull(dialog);
        return dialog;
    }

    /** A showing dialog other than {@code other}, or null; on the FX thread. */
    private static DialogPane showingDialog(DialogPane other) {
        // Streams over a copy, so windows that open or close meanwhile do not change the list
        // being read.
        return new ArrayList<>(Window.getWindows()).stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane d && d != other)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .findFirst().orElse(null);
    }

    /**
     * Presses {@code button} on the next dialog a handler shows (while the handler waits on it)
     * and hands back the dialog's text. Call on the FX thread just before the handler.
     */
    private static AtomicReference<String> answerNextDialog(ButtonType button) {
        AtomicReference<String> said = new AtomicReference<>();
        AtomicInteger tries = new AtomicInteger();
        // The one-slot array lets the lambda queue itself again, which a lambda cannot do by its
        // own name.
        Runnable[] poll = new Runnable[1];
        // Each attempt runs as a separate FX event, so it can run inside the nested event loop of
        // the handler's blocking dialog.
        poll[0] = () -> {
            DialogPane dialog = showingDialog(null);
            if (dialog != null) {
                said.set(dialog.getContentText());
                ((Button) dialog.lookupButton(button)).fire();
            } else if (tries.incrementAndGet() < 200) {
                Platform.runLater(poll[0]);
            }
        };
        Platform.runLater(poll[0]);
        return said;
    }
}
