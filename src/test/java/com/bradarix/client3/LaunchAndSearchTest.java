/*
 * Drives searches through the input field against the local word server. It checks the rows shown,
 * the requests the server received and what CachedObjects keeps. Cases cover short, unknown and
 * two-word searches; no network, a stopped server and one that never answers; the payment dialog
 * past the daily limit; and the hot list with its swap bar.
 */
package com.bradarix.client3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradarix.client.CodeLib;
import com.bradarix.client3.util.AuditTypes;
import com.bradarix.client3.util.Constants;
import com.bradarix.client3.util.RestTemplateUtil;
import com.bradarix.stubs.StartApp;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchAndSearchTest extends AppTestBase {

    @Test
    public void launchShowsSearchFieldAndSendsLaunchAudit() throws Exception {
        // Binding port 0 and closing the socket yields a free port, so the server can restart on a
        // known port whose address goes into server_name.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        restartServer(port, 50, "server_name=127.0.0.1:" + port + "\n");
        Activity activity = launch();
        assertTrue(activity instanceof TokenList_Activity);
        EditText input = activity.findViewById(R.id.inputText);
        assertNotNull(input.getTypeface());
        // The list stays empty until a search runs.
        assertEquals(0, list(activity).getAdapter().getCount());
        Map<String, String> audit = server.requests("/rest/audit/save").get(0);
        // The launch audit has type 2, and its value is the bracketed list of events.
        assertEquals("2", audit.get("type"));
        assertEquals("[WEB_EVENT_LAUNCH]", audit.get("value"));
        // The settings come back in the launch audit's reply, so the test waits for the ad text
        // before reading any of them.
        StartApp.waitFor(() -> CachedObjects.getIntf().getShowMyAdText().length() > 0);
        assertEquals("More stories every day", CachedObjects.getIntf().getShowMyAdText());
        assertTrue(CachedObjects.getIntf().getShareMessage().startsWith("Share these stories"));
        assertEquals(1, CachedObjects.getIntf().getShowMyAd());
        // The server_name setting must become the app's stored server name.
        assertEquals("127.0.0.1:" + port, CachedObjects.getIntf().getServerName());
    }

    @Test
    public void searchPostsKeysAndListsMatchingStories() throws Exception {
        Activity activity = launch();
        search(activity, "我们");
        // Four stories match, and each row must contain the searched word.
        assertEquals(4, rows(activity).size());
        for (String row : rows(activity)) {
            assertTrue(row, row.contains("我们"));
        }
        // The first content request must carry the device id, version 4.0 and two keys.
        Map<String, String> request = server.requests("/rest/nameidfmt/content").get(0);
        String device = CachedObjects.getIntf().getDeviceID();
        assertEquals(device, request.get("device"));
        assertEquals("4.0", request.get("version"));
        // The web key is the one-time password for the device id, so this comparison holds within
        // one GMT hour.
        assertEquals(CodeLib.getOtp(device), request.get("webkey"));
        // Only the second key's length is checked.
        assertTrue(request.get("webkey2").length() > 300);
    }

    @Test
    public void shortSearchIsAnsweredLocally() throws Exception {
        Activity activity = launch();
        // A single character gets the length_too_short row and sends no content request.
        search(activity, "我");
        assertEquals(Arrays.asList(text(R.string.length_too_short)), rows(activity));
        assertTrue(server.requests("/rest/nameidfmt/content").isEmpty());
    }

    @Test
    public void searchWithoutNetworkShowsNetworkBad() throws Exception {
        Activity activity = launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the search show network_bad.
        shadowOf(cm).setActiveNetworkInfo(null);
        search(activity, "我们");
        assertEquals(Arrays.asList(text(R.string.network_bad)), rows(activity));
    }

    @Test
    public void unknownWordShowsNotFoundAndQueuesItsAudit() throws Exception {
        Activity activity = launch();
        // A word with no matches shows not_found and is queued under the no-result audit type.
        search(activity, "zzzz");
        assertEquals(Arrays.asList(text(R.string.not_found)), rows(activity));
        assertTrue(CachedObjects.getIntf().getQueue(
                AuditTypes.AUDIT_TYPE_NO_RESULT_RETURNED_WORDS.getValue()).contains("zzzz"));
    }

    @Test
    public void serverDownShowsFailureAndQueuesTheError() throws Exception {
        Activity activity = launch();
        // With the server stopped, the search shows server_failure and queues a no-reply audit.
        server.stop();
        search(activity, "我们");
        assertEquals(Arrays.asList(text(R.string.server_failure)), rows(activity));
        assertFalse(CachedObjects.getIntf().getQueue(
                AuditTypes.AUDIT_TYPE_SERVER_NO_REPLY.getValue()).isEmpty());
        // An empty stored name makes getServerName(true) fall back to the cloud backup constant.
        CachedObjects.getIntf().saveServerName("");
        assertEquals(Constants.m_url_cloud_backup, RestTemplateUtil.getServerName(true));
    }

    @Test
    public void serverThatNeverAnswersShowsServerBusy() throws Exception {
        Activity activity = launch();
        // The socket listens, but nothing accepts or answers on it, so the search ends with
        // server_busy rather than server_failure. The socket is closed only after search returns.
        try (ServerSocket silent = new ServerSocket(0)) {
            CachedObjects.getIntf().saveServerName("127.0.0.1:" + silent.getLocalPort());
            search(activity, "我们");
        }
        assertEquals(Arrays.asList(text(R.string.server_busy)), rows(activity));
        String error = CachedObjects.getIntf().getQueue(AuditTypes.AUDIT_TYPE_SERVER_NO_REPLY.getValue())
                .iterator().next();
        // The queued error text must be at most 50 characters.
        assertTrue(error, error.length() <= 50);
    }

    @Test
    public void suggestionsAreShownAndTappingOneSearchesIt() throws Exception {
        Activity activity = launch();
        // Two space-separated words give one row with a suggestion per word; the unused third slot
        // is gone.
        search(activity, "天气 飞机");
        ListView list = list(activity);
        StartApp.waitFor(() -> list.getChildCount() == 1);
        TextView first = list.getChildAt(0).findViewById(R.id.suggest_word1);
        TextView second = list.getChildAt(0).findViewById(R.id.suggest_word2);
        assertEquals("天气", first.getText().toString());
        assertEquals("飞机", second.getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.suggest_word3).getVisibility());
        // Tapping a suggestion searches that word, which yields two rows.
        first.performClick();
        awaitProgress();
        assertEquals(2, rows(activity).size());
        assertTrue(rows(activity).get(0).contains("天气"));
    }

    @Test
    public void pastTheDailyLimitThePaymentDialogTakesAValidEmail() throws Exception {
        // A daily limit of 0 makes the very first search open the payment dialog.
        restartServer(0, 0, "");
        Activity activity = launch();
        search(activity, "我们");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText email = dialog.findViewById(R.id.editTextDialogUserInput);
        // An empty email gives the "cannot be empty" toast; "someone" gives the bad-format toast
        // and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("邮件不能为空", lastToast());
        email.setText("someone");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("邮件格式不正确", lastToast());
        assertTrue(dialog.isShowing());
        email.setText("someone@example.org");
        // A valid email closes the dialog and is posted to /rest/paymentreq/save.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        awaitProgress();
        assertEquals("someone@example.org", server.requests("/rest/paymentreq/save").get(0).get("email"));
        assertEquals(text(R.string.send_payment_success), lastToast());

        // The limit still applies, so the next search opens the dialog again; stopping the server
        // before submitting gives the failure toast.
        search(activity, "我们");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        server.stop();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("someone@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitProgress();
        assertEquals(text(R.string.send_payment_failed), lastToast());
    }

    @Test
    public void hotListShowsNewestStoriesAndTheSwapBarAtItsEnd() throws Exception {
        Activity activity = launch();
        // The hot tab posts WEB_CODE_LATEST as its content and lists 12 stories.
        activity.findViewById(R.id.textView_rsaBar_hot).performClick();
        awaitProgress();
        assertEquals(Constants.WEB_CODE_LATEST,
                server.requests("/rest/nameidfmt/content").get(0).get("content"));
        assertEquals(12, rows(activity).size());
        assertEquals("下雨天适合在家看书喝茶。", rows(activity).get(0));
        ListView list = list(activity);
        // Row 11 is the last of the 12, which is where the swap bar is expected.
        list.setSelection(11);
        View swapBar = activity.findViewById(R.id.swap_bar);
        StartApp.waitFor(() -> swapBar.getVisibility() == View.VISIBLE);
        // Swap sends a second content request and again lists 12 rows.
        activity.findViewById(R.id.swapBtn).performClick();
        awaitProgress();
        assertEquals(2, server.requests("/rest/nameidfmt/content").size());
        assertEquals(12, rows(activity).size());
    }
}
