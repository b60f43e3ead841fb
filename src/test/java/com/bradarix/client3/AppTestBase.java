package com.bradarix.client3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradarix.stubs.StartApp;
import com.bradarix.stubs.WordServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the word server stand-in for each test and drives the app as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WordServer server;

    @Before
    public void startServer() throws Exception {
        server = StartApp.startServer(0, 50, StartApp.HERE.resolve("settings.properties"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the stand-in on the port (0: any) with its settings file and the extra lines. */
    protected void restartServer(int port, int dailyLimit, String extraSettings) throws Exception {
        server.stop();
        Path settings = Files.createTempFile("settings", ".properties");
        Files.write(settings, Files.readAllLines(StartApp.HERE.resolve("settings.properties")));
        Files.write(settings, extraSettings.getBytes(), StandardOpenOption.APPEND);
        server = StartApp.startServer(port, dailyLimit, settings);
    }

    protected Activity launch() throws Exception {
        Activity activity = StartApp.launch(server.address()).get();
        StartApp.waitFor(() -> !server.requests("/rest/audit/save").isEmpty());
        return activity;
    }

    /** A new launch on the third day of use, once the launch audit's settings were stored. */
    protected Activity launchOnDayThree() throws Exception {
        launch();
        StartApp.waitFor(() -> CachedObjects.getIntf().getShowMyAdText().length() > 0);
        CachedObjects.getIntf().setFirstUsedDate(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        return launch();
    }

    /** Types the text and presses Enter, then waits for the search task to end. */
    protected static void search(Activity activity, String text) throws Exception {
        EditText input = activity.findViewById(R.id.inputText);
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitProgress();
    }

    protected static void awaitProgress() throws Exception {
        Dialog progress = ShadowDialog.getLatestDialog();
        if (progress instanceof ProgressDialog) {
            StartApp.waitFor(() -> !progress.isShowing());
        }
    }

    protected static ListView list(Activity activity) {
        return activity.findViewById(R.id.token_listview);
    }

    /** Each row's name text. */
    protected static List<String> rows(Activity activity) {
        ListView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tokenName)).getText().toString());
        }
        return names;
    }

    /** Taps row i as laid out on the screen and returns the popup menu it opens. */
    protected static PopupWindow tapRow(Activity activity, int i) throws Exception {
        ListView list = list(activity);
        StartApp.waitFor(() -> list.getChildCount() > i);
        shadowOf(list).performItemClick(i);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    protected static void tapMenu(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
    }

    protected static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text))
                .getText().toString();
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
