package com.privaro.publisher.util;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import lombok.extern.log4j.Log4j2;

/**
 * Colors the native Windows title bars of this process to match the app's JavaFX theme,
 * using {@code DwmSetWindowAttribute}. Stages with the extended style are skipped.
 */
@Log4j2
public final class DarkTitleBar {

    /** DWM attribute that switches a window's title bar to dark mode. */
    private static final int DARK_MODE_ATTRIBUTE = 20;

    /** Older value of the same attribute, tried when the first one is rejected. */
    private static final int DARK_MODE_ATTRIBUTE_LEGACY = 19;

    private static final int SWP_NOSIZE = 0x0001;
    private static final int SWP_NOMOVE = 0x0002;
    private static final int SWP_NOZORDER = 0x0004;
    private static final int SWP_NOACTIVATE = 0x0010;
    private static final int SWP_FRAMECHANGED = 0x0020;

    /** Message that redraws the non-client area as active or inactive. */
    private static final int WM_NCACTIVATE = 0x0086;

    /**
     * Looked up once in install(). installed is set only after the lookup succeeds, so a failed
     * lookup is retried on the next call.
     */
    private static Function setWindowAttribute;
    private static boolean installed;

    /** One shared handler: adding it again to a re-shown window is a no-op. */
    private static final EventHandler<WindowEvent> ON_SHOWN = event -> apply();

    private DarkTitleBar() {
    }

    /**
     * Installs the hook, or does nothing on platforms that cannot use it.
     */
    public static synchronized void install() {
        if (installed || !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return;
        }

        try {
            setWindowAttribute = NativeLibrary.getInstance("dwmapi")
                    .getFunction("DwmSetWindowAttribute");
        } catch (Throwable t) {
            // Light title bars, rather than no app at all.
            log.debug("Dark title bars unavailable: {}", t.getMessage());
            return;
        }
        installed = true;

        // Hooks WINDOW_SHOWN on each new window, because apply() only touches windows that are
        // already visible.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                for (Window window : change.getAddedSubList()) {
                    window.addEventHandler(WindowEvent.WINDOW_SHOWN, ON_SHOWN);
                }
            }
        });
        // Windows opened before install() need the same handler.
        Window.getWindows().forEach(window ->
                window.addEventHandler(WindowEvent.WINDOW_SHOWN, ON_SHOWN));
        ThemeManager.getInstance().darkModeProperty().addListener((obs, was, now) -> apply());
        apply();
    }

    private static void apply() {
        // Reads the theme on the caller's thread and applies it later on the FX thread.
        boolean dark = ThemeManager.getInstance().isDarkMode();
        Platform.runLater(() -> {
            try {
                // Extended stages are recognised by title only. A normal window with the same
                // title as an extended stage is also skipped, and an untitled extended stage is
                // not.
                Set<String> extendedTitles = new HashSet<>();
                for (Window window : Window.getWindows()) {
                    if (window instanceof Stage stage
                            && stage.getStyle() == StageStyle.EXTENDED
                            && stage.getTitle() != null
                            && !stage.getTitle().isEmpty()) {
                        extendedTitles.add(stage.getTitle());
                    }
                }

                int pid = Kernel32.INSTANCE.GetCurrentProcessId();
                User32.INSTANCE.EnumWindows((hwnd, data) -> {
                    IntByReference owner = new IntByReference();
                    User32.INSTANCE.GetWindowThreadProcessId(hwnd, owner);
                    // Only visible windows of this process; extended stages are matched by title
                    // and left alone.
                    if (owner.getValue() == pid
                            && User32.INSTANCE.IsWindowVisible(hwnd)
                            && !extendedTitles.contains(titleOf(hwnd))) {
                        setDark(hwnd, dark);
                    }
                    // Returning true keeps EnumWindows going through all top-level windows.
                    return true;
                }, null);
            } catch (Throwable t) {
                log.debug("Could not update title bars: {}", t.getMessage());
            }
        });
    }

    private static String titleOf(WinDef.HWND hwnd) {
        // One extra char leaves room for the terminating null. An untitled window gets a 1-char
        // buffer and yields "".
        char[] buffer = new char[User32.INSTANCE.GetWindowTextLength(hwnd) + 1];
        int length = User32.INSTANCE.GetWindowText(hwnd, buffer, buffer.length);
        return new String(buffer, 0, Math.max(0, length));
    }

    private static void setDark(WinDef.HWND hwnd, boolean dark) {
        // Sends a 4-byte int: 1 for dark, 0 for light.
        IntByReference value = new IntByReference(dark ? 1 : 0);
        int hr = setWindowAttribute.invokeInt(
                new Object[]{hwnd, DARK_MODE_ATTRIBUTE, value, Integer.BYTES});
        // A non-zero HRESULT means the newer attribute id was rejected. The result of the legacy
        // retry is ignored.
        if (hr != 0) {
            setWindowAttribute.invokeInt(
                    new Object[]{hwnd, DARK_MODE_ATTRIBUTE_LEGACY, value, Integer.BYTES});
        }

        // Force the frame to be redrawn with the new attribute.
        User32.INSTANCE.SetWindowPos(hwnd, null, 0, 0, 0, 0,
                SWP_NOSIZE | SWP_NOMOVE | SWP_NOZORDER | SWP_NOACTIVATE | SWP_FRAMECHANGED);

        // Flip the active state and back so the title bar repaints in the new colors.
        boolean active = hwnd.equals(User32.INSTANCE.GetForegroundWindow());
        User32.INSTANCE.SendMessage(hwnd, WM_NCACTIVATE, new WinDef.WPARAM(active ? 0 : 1), new WinDef.LPARAM(0));
        User32.INSTANCE.SendMessage(hwnd, WM_NCACTIVATE, new WinDef.WPARAM(active ? 1 : 0), new WinDef.LPARAM(0));
    }
}
