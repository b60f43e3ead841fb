/*
 * The host's part of the start command: Robolectric stands in for the device. It starts the word
 * server stand-in, points the app's stored server name (m_server_name) at it, launches the
 * manifest's launcher intent as a new process would, and prints what the first screen shows.
 * Run through the README's start command: mvn -q test -Dtest=StartApp
 */
package com.bradarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradarix.client3.CachedObjects;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static final Path HERE = Paths.get("stubs", "server");

    @Test
    public void start() throws Exception {
        WordServer server = startServer(0, 50, HERE.resolve("settings.properties"));
        try {
            Activity activity = launch(server.address()).get();
            waitFor(() -> !server.requests("/rest/audit/save").isEmpty());
            System.out.println("word server stand-in at " + server.address());
            System.out.println(screen(activity));
        } finally {
            server.stop();
        }
    }

    /** Starts the stand-in on the port (0: any) with the stories beside it and these settings. */
    public static WordServer startServer(int port, int dailyLimit, Path settings) throws Exception {
        WordServer server = new WordServer(port, dailyLimit, HERE.resolve("stories.txt"), settings);
        server.start();
        return server;
    }

    /** A new process: no cached objects, the stored server name set, then the launcher intent. */
    public static ActivityController<? extends Activity> launch(String serverName) throws Exception {
        Field instance = CachedObjects.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("lookupwordPreferences", Context.MODE_PRIVATE).edit()
                .putString("m_server_name", serverName).commit();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The visible texts of the screen, one per line, with each list row's texts. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        print(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append("-- row ").append(i).append('\n');
                print(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out);
            }
        }
    }
}
