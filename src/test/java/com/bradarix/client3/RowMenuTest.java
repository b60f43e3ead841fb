/*
 * Taps result rows and uses the popup menu: convert between simplified and traditional Chinese,
 * copy, save, remove and share. It checks toasts, the clipboard, CachedObjects queues and the
 * preferences file. It also checks what survives a teardown and relaunch, stories saved under the
 * pre-Honeycomb format, and when queued audits are sent or kept.
 */
package com.bradarix.client3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bradarix.client3.util.AuditTypes;
import com.bradarix.stubs.StartApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class RowMenuTest extends AppTestBase {
    /**
     * The copy audit type, used as the key for both the queue and the stored events.
     */
    private static final int COPY = AuditTypes.AUDIT_TYPE_COPY_TO_CLIPBOARD_WORDS.getValue();

    @Test
    public void convertFlipsTheChineseTypeAndCopyFillsTheClipboard() throws Exception {
        Activity activity = launch();
        search(activity, "我们");
        // Convert flips the Chinese type from 0 to 1 and re-renders the rows, so 我们 shows as 我們.
        tapMenu(tapRow(activity, 0), R.id.convert_story);
        assertEquals(1, CachedObjects.getIntf().getChineseType());
        assertEquals(text(R.string.convert_traditional_message), lastToast());
        String row = rows(activity).get(0);
        assertTrue(row, row.contains("我們"));

        // Copy puts the already converted row text on the clipboard and queues exactly one copy
        // audit.
        tapMenu(tapRow(activity, 0), R.id.copy_story);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(row, clipboard.getText().toString());
        assertEquals(text(R.string.copied), lastToast());
        assertEquals(1, CachedObjects.getIntf().getQueue(COPY).size());

        // A second convert returns the type to 0 with the simplified-Chinese toast.
        tapMenu(tapRow(activity, 0), R.id.convert_story);
        assertEquals(0, CachedObjects.getIntf().getChineseType());
        assertEquals(text(R.string.convert_simple_message), lastToast());
    }

    @Test
    public void savedStoryIsListedInMyStoriesAndRemoved() throws Exception {
        Activity activity = launch();
        search(activity, "朋友");
        // Row 1 is saved, and the My Stories tab must then list exactly that story.
        String story = rows(activity).get(1);
        tapMenu(tapRow(activity, 1), R.id.save_story);
        assertEquals(text(R.string.save_story_yet), lastToast());

        activity.findViewById(R.id.textView_rsaBar_myStories).performClick();
        assertEquals(Arrays.asList(story), rows(activity));
        PopupWindow popup = tapRow(activity, 0);
        // Removing empties both the visible list and the cached story list.
        tapMenu(popup, R.id.remove_story);
        assertEquals(text(R.string.remove_story_yet), lastToast());
        assertEquals(0, rows(activity).size());
        assertTrue(CachedObjects.getIntf().getCachedStoryList().isEmpty());
    }

    @Test
    public void pauseKeepsStateForTheNextLaunch() throws Exception {
        // The controller is kept so the test can drive the lifecycle through pause, stop and
        // destroy.
        ActivityController<? extends Activity> controller = StartApp.launch(server.address());
        Activity activity = controller.get();
        search(activity, "朋友");
        String story = rows(activity).get(0);
        tapMenu(tapRow(activity, 0), R.id.save_story);
        tapMenu(tapRow(activity, 0), R.id.convert_story);
        // After teardown, the relaunch must restore the input text, Chinese type 1, one stored
        // event under the copy type and the saved story.
        controller.pause().stop().destroy();

        activity = StartApp.launch(server.address()).get();
        assertEquals("朋友", ((EditText) activity.findViewById(R.id.inputText)).getText().toString());
        assertEquals(1, CachedObjects.getIntf().getChineseType());
        assertTrue(CachedObjects.getIntf().getStoredEvent(COPY).size() == 1);
        activity.findViewById(R.id.textView_rsaBar_myStories).performClick();
        assertEquals(Arrays.asList(story), rows(activity));
    }

    @Test
    public void storiesKeepTheirPunctuationInThePreHoneycombFormat() throws Exception {
        launch();
        // A story containing a comma, a full stop and a semicolon is queued under id "-1".
        CachedObjects.getIntf().keepStoryInQueue("-1", "Hello, world. Bye; now");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 10 by reflection so the save and load run at a pre-Honeycomb level.
        // The finally block restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        try {
            CachedObjects.getIntf().saveStoryFromQueue();
            CachedObjects.getIntf().loadStoryToQueue();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The story must come back with its punctuation intact.
        assertEquals("Hello, world. Bye; now", CachedObjects.getIntf().getCachedStoryList().get(-1));
    }

    @Test
    public void queuedAuditsAreSentWhenTheHourChangesAndThenCleared() throws Exception {
        Activity activity = launch();
        // Waiting for the launch audit's settings keeps that audit at request index 0, so the
        // queued audit is index 1.
        StartApp.waitFor(() -> CachedObjects.getIntf().getShowMyAdAppName().length() > 0);
        CachedObjects.getIntf().setSingleEvent(COPY, "7");
        CachedObjects.getIntf().setSingleEvent(COPY, "8");
        // Reading the preferences XML on disk shows the events were written to storage, not just
        // held in memory.
        File file = new File(activity.getDataDir(), "shared_prefs/lookupwordPreferences.xml");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<string>8</string>"));
        // An old year-month-day-hour stamp makes the next trigger see a changed hour and send the
        // queue.
        CachedObjects.getIntf().getEditor().putString("m_lastAuditSendDate", "2000-1-01-00").commit();
        // Opening My Stories is the trigger; the test then waits until the stored copy event is
        // cleared.
        activity.findViewById(R.id.textView_rsaBar_myStories).performClick();
        StartApp.waitFor(() -> CachedObjects.getIntf().getStoredEvent(COPY) == null);
        Map<String, String> sent = server.requests("/rest/audit/save").get(1);
        assertEquals(String.valueOf(COPY), sent.get("type"));
        // Both events go in one request whose value is "[7, 8]".
        assertEquals("[7, 8]", sent.get("value"));
    }

    @Test
    public void queuedAuditsStayWhileTheServerIsDown() throws Exception {
        Activity activity = launch();
        // With the server stopped, the event must still be stored 2.5 seconds after the trigger.
        server.stop();
        CachedObjects.getIntf().setSingleEvent(COPY, "7");
        CachedObjects.getIntf().getEditor().putString("m_lastAuditSendDate", "2000-1-01-00").commit();
        activity.findViewById(R.id.textView_rsaBar_myStories).performClick();
        Thread.sleep(2500);
        assertEquals(1, CachedObjects.getIntf().getStoredEvent(COPY).size());
    }

    @Test
    public void shareOpensWeChatsShareActivityAndQueuesTheStory() throws Exception {
        // Registers the com.tencent.mm share activity before launch.
        installWeChat();
        Activity activity = launch();
        search(activity, "我们");
        String story = rows(activity).get(0);
        tapMenu(tapRow(activity, 0), R.id.share_story);
        // Sharing starts a chooser that wraps an intent for com.tencent.mm carrying the row text.
        // It also counts one share and queues one audit.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm", target.getPackage());
        assertEquals(story, target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, CachedObjects.getIntf().getLastShareCount());
        assertEquals(1, CachedObjects.getIntf().getQueue(
                AuditTypes.AUDIT_TYPE_SEND_TO_WECHAT_WORDS.getValue()).size());
    }

    @Test
    public void shareWithoutWeChatSaysItIsNotInstalled() throws Exception {
        Activity activity = launch();
        // Another app accepts image sends, but without com.tencent.mm the share only shows a toast
        // and starts nothing.
        addImageShareActivity(new ComponentName("org.example.mail", "org.example.mail.Compose"));
        search(activity, "我们");
        tapMenu(tapRow(activity, 0), R.id.share_story);
        assertEquals(text(R.string.wechat_no_installed), lastToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareRowAppearsInsideLongResultsAfterDayTwoAndSharesTheAddress() throws Exception {
        installWeChat();
        Activity activity = launchOnDayThree();
        search(activity, "我们");
        int at = rows(activity).indexOf("Share these stories with your friends");
        // On day three a share row is placed among the four stories, giving five rows, somewhere
        // after the first row and before the last.
        assertEquals(5, rows(activity).size());
        assertTrue("at " + at, at > 0 && at < 4);
        ListView list = list(activity);
        list.setSelection(at);
        StartApp.waitFor(() -> list.getFirstVisiblePosition() <= at && at <= list.getLastVisiblePosition());
        // ListView children cover only the visible rows, so the child index is the position minus
        // the first visible one; position 2 with row 1 first visible gives child 1.
        list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(R.id.tokenId).performClick();
        Intent target = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share row sends the address rather than a story.
        assertEquals("http://127.0.0.1:8090/", target.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void installWeChat() throws Exception {
        addImageShareActivity(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
    }

    /** Installs an activity that takes ACTION_SEND of images. */
    private static void addImageShareActivity(ComponentName component) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        Context app = RuntimeEnvironment.getApplication();
        // The activity must exist before an intent filter can be attached to it; the filter
        // matches ACTION_SEND of any image subtype.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
