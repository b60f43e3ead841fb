package com.bradarix.client3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bradarix.stubs.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class SendShareTest extends AppTestBase {

    private Activity openSendShare(String clipboardText) throws Exception {
        Activity list = launch();
        ((ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE)).setText(clipboardText);
        list.findViewById(R.id.textView_rsaBar_nextCode).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertTrue(list.isFinishing());
        return Robolectric.buildActivity(SendShareActivity.class, next).setup().get();
    }

    private static void send(Activity activity, String story) {
        ((EditText) activity.findViewById(R.id.editText_importToken)).setText(story);
        ((SendShareActivity) activity).sendStory(null);
    }

    @Test
    public void storyIsPrefilledCheckedForLengthAndBackReturnsToTheList() throws Exception {
        Activity activity = openSendShare("今天天气很好");
        assertEquals("今天天气很好", ((EditText) activity.findViewById(R.id.editText_importToken)).getText().toString());
        assertEquals("6 of 255", ((TextView) activity.findViewById(R.id.textView_rsaBar_length)).getText().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.adFragment).isAdded());
        send(activity, " abcd ");
        assertEquals(text(R.string.story_too_short), lastToast());
        send(activity, new String(new char[255]).replace('\0', 'a'));
        assertEquals(text(R.string.story_too_long), lastToast());
        activity.onBackPressed();
        assertEquals(TokenList_Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sentStoryReachesTheServerAndIsFoundBySearch() throws Exception {
        Activity activity = openSendShare("");
        send(activity, "我的新故事在这里");
        awaitProgress();
        assertEquals("我的新故事在这里", server.requests("/rest/newnameidfmt/save").get(0).get("content"));
        assertEquals(text(R.string.send_story_success), lastToast());
        assertEquals("我的新故事在这里", CachedObjects.getIntf().getCachedStoryList().get(-1));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(TokenList_Activity.class.getName(), back.getComponent().getClassName());

        Activity list = StartApp.launch(server.address()).get();
        search(list, "新故事");
        assertEquals(1, rows(list).size());
    }

    @Test
    public void failedSendSaysSoAndTheSecondTryCanSucceed() throws Exception {
        Activity activity = openSendShare("");
        int port = Integer.parseInt(server.address().split(":")[1]);
        server.stop();
        send(activity, "服务器不在的故事");
        awaitProgress();
        assertEquals(text(R.string.send_story_failed), lastToast());
        assertEquals("服务器不在的故事", CachedObjects.getIntf().getCachedStoryList().get(-1));

        send(activity, "服务器回来的故事");
        StartApp.waitFor(() -> ShadowLog.getLogsForTag("audit").stream()
                .filter(log -> log.msg.equals("failed to send the story")).count() == 3);
        restartServer(port, 50, "");
        awaitProgress();
        assertEquals(text(R.string.send_story_success), lastToast());
        assertEquals("服务器回来的故事", server.requests("/rest/newnameidfmt/save").get(0).get("content"));
    }

    @Test
    public void auditServiceHandlesAnIntent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SendAuditIntentService.class);
        assertTrue(app.getPackageManager().resolveService(intent, 0) != null);
        ServiceController<SendAuditIntentService> service =
                Robolectric.buildService(SendAuditIntentService.class, intent).create().startCommand(0, 1);
        StartApp.waitFor(() -> ShadowLog.getLogsForTag("audit").stream()
                .anyMatch(log -> log.msg.equals("Intent Service started")));
        service.destroy();
    }
}
