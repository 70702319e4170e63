/*
 * Loads the login screen, the dashboard reached from it and the overview view under a running
 * JavaFX toolkit, once in English and once in Arabic. The toolkit is started once for the class,
 * and all scene work goes through onFx, which runs it on the FX thread while the test thread
 * waits. LocaleManager, the publish queue and the publish log are shared singletons. The tests add
 * their data under random ids and remove it in finally blocks, so each run leaves no data behind
 * for the next.
 */
package com.privaro.publisher.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privaro.publisher.model.PublishJob;
import com.privaro.publisher.model.PublishLog;
import com.privaro.publisher.model.PublishTarget;
import com.privaro.publisher.service.PublishLogService;
import com.privaro.publisher.service.PublishQueueService;
import com.privaro.publisher.util.AppIcons;
import com.privaro.publisher.util.AppWindow;
import com.privaro.publisher.util.LocaleManager;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The first screens load with their controllers under the JavaFX toolkit, in both languages. */
class ViewsTest {

    /**
     * Resource folder holding the FXML views.
     */
    private static final String VIEW = "/com/privaro/publisher/view/";

    @BeforeAll
    static void startToolkit() throws InterruptedException {
        AppWindow.enablePreview();
        CountDownLatch started = new CountDownLatch(1);
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, as when
            // another test class started it, so the latch is released by hand.
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        started.await();
        // Keeps the toolkit alive after the last window closes, so the second language's run can
        // still open a stage.
        Platform.setImplicitExit(false);
    }

    /**
     * An exception thrown in work comes back from get wrapped in ExecutionException, and a stuck
     * FX thread fails the test with a timeout after 20 seconds instead of hanging.
     */
    private static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /** Switches the language for this run only; setLocale would also store it in the preferences. */
    private static Locale useLanguage(String language) throws Exception {
        // Any language other than ar gives English.
        Locale locale = "ar".equals(language) ? LocaleManager.ARABIC : LocaleManager.ENGLISH;
        onFx(() -> {
            LocaleManager.getInstance().currentLocaleProperty().set(locale);
            return null;
        });
        return locale;
    }

    private static String text(Map<String, Object> views, String id) throws Exception {
        return onFx(() -> ((Label) views.get(id)).getText());
    }

    @ParameterizedTest
    @ValueSource(strings = {"en", "ar"})
    void loginThenContinueWithoutGoogleOpensTheDashboard(String language) throws Exception {
        Locale locale = useLanguage(language);
        // Read after the switch, so the expected texts are in the language under test.
        ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();
        PublishQueueService queue = PublishQueueService.getInstance();
        // Queued before the dashboard opens, so the queue shortcut is shown; the random blog id
        // keeps the job apart from other data.
        PublishJob waiting = queue.createJob(PublishTarget.ofBlogger("views-" + UUID.randomUUID(), "Queued", null),
                null, List.of("Waiting title"));
        Stage stage = onFx(() -> {
            Stage window = new Stage();
            AppWindow.initialize(window);
            AppIcons.applyTo(window);
            Screens.showLogin(window);
            window.show();
            return window;
        });
        try {
            Scene login = stage.getScene();
            assertEquals(bundle.getString("app.title"), stage.getTitle());
            // Arabic must give a right-to-left scene, English left-to-right.
            assertEquals(locale == LocaleManager.ARABIC ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT,
                    login.getNodeOrientation());
            assertEquals(bundle.getString("login.button"), onFx(() -> ((Button) login.lookup("#btnLogin")).getText()));
            onFx(() -> {
                // The link is found by its translated text and fired, which replaces the login
                // scene with the dashboard.
                login.getRoot().lookupAll(".hyperlink").stream().map(Hyperlink.class::cast)
                        .filter(link -> link.getText().equals(bundle.getString("login.continue")))
                        .findFirst().orElseThrow().fire();
                // Applying CSS creates the controls' skins, so nodes that the skins add can be
                // looked up.
                stage.getScene().getRoot().applyCss();
                return null;
            });

            // Read again because the fired link put a new scene on the stage.
            Scene dashboard = stage.getScene();
            assertEquals(bundle.getString("dashboard.title"), stage.getTitle());
            // The dashboard's toolbar sits in the window's header; the overview is the first tab.
            assertNotNull(onFx(() -> dashboard.lookup(".window-header").lookup("#btnThemeToggle")));
            TabPane tabs = onFx(() -> (TabPane) dashboard.lookup("#workspaceTabs"));
            assertEquals(bundle.getString("dashboard.tab.overview"), onFx(() -> tabs.getTabs().getFirst().getText()));
            assertNotNull(onFx(() -> dashboard.lookup("#totalValue")));
            assertEquals(bundle.getString(locale == LocaleManager.ARABIC ? "language.arabic" : "language.english"),
                    onFx(() -> ((ComboBox<?>) dashboard.lookup("#cmbLanguage")).getValue()));
            assertEquals(bundle.getString("dashboard.file.none"),
                    onFx(() -> ((Label) dashboard.lookup("#lblFilePath")).getText()));
            // At the dashboard's own size, with the queue shortcut (a job is waiting) and the
            // update check shown, the top bar cuts none of its texts.
            assertTrue(onFx(() -> dashboard.lookup("#btnQueue").isVisible() && dashboard.lookup("#btnUpdates").isVisible()));
            // Waits up to five seconds, in 100 ms steps, for the window to reach the dashboard's
            // 1280-pixel width after it is shown.
            for (int i = 0; i < 50 && onFx(dashboard::getWidth) != 1280; i++) {
                Thread.sleep(100);
            }
            // An email is set as long text and layout runs at once; the list holds every managed
            // node in the brand row that is narrower than its preferred width, so it must be
            // empty.
            assertEquals(List.of(), onFx(() -> {
                ((Label) dashboard.lookup("#lblUserEmail")).setText("writer@example.com");
                dashboard.getRoot().layout();
                return ((Parent) dashboard.lookup(".window-brand")).getChildrenUnmodifiable().stream()
                        .filter(node -> node.isManaged() && node.getLayoutBounds().getWidth() < node.prefWidth(-1))
                        .map(Node::toString).toList();
            }));
        } finally {
            // Removes the queued job even when an assertion fails, so the shared queue holds
            // nothing from this run.
            queue.deleteJob(waiting.getId());
            onFx(() -> {
                stage.close();
                return null;
            });
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"en", "ar"})
    void overviewShowsTheFiguresOfTheLoggedPosts(String language) throws Exception {
        Locale locale = useLanguage(language);
        ResourceBundle bundle = LocaleManager.getInstance().getResourceBundle();
        // A random blog id so that only these four logs are counted: three successes and one
        // failure give 4, 3, 1 and a 75% rate.
        String blogId = "overview-" + UUID.randomUUID();
        PublishLogService logs = PublishLogService.getInstance();
        for (String title : new String[] {"First", "Second", "Third"}) {
            logs.addLog(PublishLog.success(title, "Overview blog", blogId, title, "https://example.com/" + title, null));
        }
        logs.addLog(PublishLog.failure("Fourth", "Overview blog", blogId, null, "quota exceeded"));
        try {
            FXMLLoader loader = new FXMLLoader(ViewsTest.class.getResource(VIEW + "overview.fxml"), bundle);
            // In a scene, with skins, so that picking a target fires the combo box's action.
            onFx(() -> {
                new Scene(loader.<Parent>load()).getRoot().applyCss();
                return null;
            });
            Map<String, Object> views = loader.getNamespace();
            // The logs load on a worker thread; the time of the refresh shows once they are in.
            for (int i = 0; i < 100 && text(views, "updatedLabel").isEmpty(); i++) {
                Thread.sleep(100);
            }
            onFx(() -> {
                @SuppressWarnings("unchecked")
                ComboBox<OverviewController.TargetChoice> targets =
                        (ComboBox<OverviewController.TargetChoice>) views.get("targetFilter");
                // Picking this blog's target limits the figures to its logs; orElseThrow fails the
                // test when the blog is missing from the list.
                targets.setValue(targets.getItems().stream()
                        .filter(target -> blogId.equals(target.id())).findFirst().orElseThrow());
                return null;
            });

            // Figures are formatted for the locale, so the expected texts use the same digits as
            // the view.
            NumberFormat number = NumberFormat.getIntegerInstance(locale);
            assertEquals(number.format(4), text(views, "totalValue"));
            assertEquals(number.format(3), text(views, "successValue"));
            assertEquals(number.format(1), text(views, "failureValue"));
            assertEquals(number.format(1), text(views, "activeTargetsValue"));
            assertEquals(number.format(75) + "%", text(views, "rateValue"));
            assertEquals(bundle.getString("overview.insight.failures"), text(views, "insightsLabel"));
            // The recent table lists all four logged posts.
            assertEquals(4, onFx(() -> ((TableView<?>) views.get("recentTable")).getItems().size()));
            assertTrue(loader.getController() instanceof OverviewController);
        } finally {
            // Clears this blog's logs even when an assertion fails.
            logs.clearLogsByBlog(blogId);
        }
    }
}
