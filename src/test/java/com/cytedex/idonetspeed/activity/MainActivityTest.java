/*
 * Drives MainActivity end to end under Robolectric through Start's helpers. launch fakes the
 * network, step taps views and answers permission prompts, and waitFor polls the screen while
 * background threads run. The tests cover the network label, the mobile-data reminder, analytics
 * logging, the about screen, failure toasts, and a full run with a retest and its saved history.
 * HOST, server and the activity stack are static in Start and shared between tests, so @After
 * stops any server a test started.
 */
package com.cytedex.idonetspeed.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.cytedex.idonetspeed.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.cytedex.idonetspeed.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * HOST's port stays the same for the whole JVM, so a server left running would still hold it
     * when the next test calls serve.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Reads from the top activity, so after a screen change the ids must belong to that screen.
     */
    private static String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /**
     * Joins every log entry under the tag into one string for substring checks.
     */
    private static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).toString();
    }

    @Test
    public void labelShowsTheNetworkAtStart() throws Exception {
        // The Wi-Fi label shows the SSID, whose default is HomeWiFi.
        launch("wifi");
        assertEquals("HomeWiFi", text(R.id.net_state_txt));
        // Each relaunch fakes a new network before the activity starts, since the label is set at
        // start.
        launch("lte");
        assertEquals("移动数据 ： 4G", text(R.id.net_state_txt));
        launch("none");
        assertEquals("无网络连接", text(R.id.net_state_txt));
    }

    @Test
    public void labelFollowsNetworkChanges() throws Exception {
        launch("wifi");
        // The net step also sends the connectivity broadcast, so the label updates without a
        // relaunch; umts maps to 3G.
        step("net:umts");
        assertEquals("移动数据 ： 3G", text(R.id.net_state_txt));
        step("net:none");
        assertEquals("无网络连接", text(R.id.net_state_txt));
    }

    @Test
    public void withoutNetworkStartStartsNothing() throws Exception {
        Activity activity = launch("none");
        // With no network, tapping start leaves the status empty, requests no permission and shows
        // no dialog.
        step("tap:start_img");
        assertEquals("", text(R.id.start_state_txt));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tapsAndLifecycleReachAnalytics() throws Exception {
        launch("none");
        step("tap:start_img");
        step("tap:about_img");
        String log = log("UMPostUtils");
        // Each event only has to appear somewhere in the log, in any order; "setting_clcik" is
        // spelled as the log carries it.
        for (String event : new String[]{"Resume MainActivity", "start_test", "setting_clcik", "Pause MainActivity"}) {
            assertTrue(event, log.contains(event));
        }
    }

    @Test
    public void aboutShowsNameAndVersionAndBackReturns() throws Exception {
        launch("wifi");
        step("tap:about_img");
        // The exact screen text, with the about layout's texts in view-tree order.
        assertEquals("[AboutActivity] | 网速测试 | 版本 1.0", screen());
        // back destroys the about controller and resumes the main screen below it.
        step("back");
        assertTrue(top() instanceof MainActivity);
    }

    @Test
    public void mobileDataRunsOnlyAfterTheReminderSaysYes() throws Exception {
        Activity activity = launch("lte");
        // On mobile data the reminder dialog appears before anything starts.
        step("tap:start_img");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        step("tap:remind_no");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Answering no dismisses the dialog without asking for any permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        step("tap:start_img");
        step("tap:remind_yes");
        // Only after yes and a granted permission does the status show the download stage.
        step("allow");
        assertEquals("正在测试下载速度…", text(R.id.start_state_txt));
    }

    @Test
    public void interruptedDownloadOffersARetest() throws Exception {
        // No serve call here, so nothing listens on HOST and the download request fails.
        launch("wifi");
        step("tap:start_img");
        step("allow");
        // Up to 20 seconds, because the failure arrives from an OkHttp thread through a handler
        // message.
        assertTrue(waitFor("[toast] 测速中断，请重新尝试", 20));
        assertEquals(View.VISIBLE, top().findViewById(R.id.restart_speed).getVisibility());
    }

    @Test
    public void failedUploadOffersARetest() throws Exception {
        // A 1 MiB file with a rate of 8 << 20.
        serve(1 << 20, 8 << 20);
        launch("wifi");
        step("tap:start_img");
        step("allow");
        // A real sleep lets the run progress on background threads before the server stops.
        Thread.sleep(3000);
        step("stop");
        assertTrue(waitFor("[toast] 测速中断，请重新尝试", 20));
    }

    @Test
    public void runRetestAndHistory() throws Exception {
        // A 32 MiB file at rate 4 << 20, i.e. 4096 KB per second.
        serve(32 << 20, 4 << 20);
        Activity activity = launch("wifi");
        step("tap:start_img");
        // After a denial the run does not start and the status stays empty.
        step("deny");
        assertEquals("", text(R.id.start_state_txt));
        step("tap:start_img");
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Request code 11 and two zero (granted) results are passed by hand, so they must match
        // what the activity asked for.
        activity.onRequestPermissionsResult(11, permissions, new int[]{0, 0});
        // Delay is measured first.
        assertEquals("正在测试延迟…", text(R.id.start_state_txt));
        assertTrue(waitFor("M/s", 10));
        assertTrue(waitFor("正在测试上传速度…", 30));
        assertTrue(waitFor("测速完成", 30));
        assertEquals("您的网速相当于：", text(R.id.start_test_txt));
        int peak = Integer.parseInt(text(R.id.download_txt).replace("KB/s", ""));
        // Above 3000 KB/s with a served rate of 4096 KB/s.
        assertTrue(peak > 3000);
        // The label divides by 128 and rounds up: a peak of 4000 gives 31.25, then 32.0, and
        // Math.ceil returns a double, so the text reads "32.0M 宽带".
        assertEquals(Math.ceil(peak / 128.0) + "M 宽带", text(R.id.start_testkb_txt));
        assertTrue(text(R.id.delay_txt).matches("[0-9.]+ ms"));
        String firstUpload = text(R.id.upload_txt);
        assertTrue(firstUpload.endsWith("M/s"));
        assertEquals(View.VISIBLE, top().findViewById(R.id.start_img).getVisibility());
        // The server answers with what it received: the file and 217 bytes of multipart framing.
        for (int i = 0; i < 100 && !log("joker").contains("success---->" + ((32 << 20) + 217)); i++) {
            Thread.sleep(100);
        }
        assertTrue(log("joker").contains("success---->" + ((32 << 20) + 217)));

        // The second server's rate of 2 << 20 (2048 KB/s) keeps the retest's peak below 3000 and
        // changes the upload result.
        server.stop(0);
        serve(20 << 20, 2 << 20);
        step("tap:restart_speed");
        assertTrue(waitFor("正在测试上传速度…", 30));
        assertTrue(waitFor("测速完成", 30));
        assertNotEquals(firstUpload, text(R.id.upload_txt));
        assertTrue(Integer.parseInt(text(R.id.download_txt).replace("KB/s", "")) < 3000);

        Cursor cursor = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("history.db")
                .getPath(), null, 0).rawQuery("SELECT delay, wifiID, downNet, upLoad, time FROM HistoryPal", null);
        // One row per completed run: the first run and the retest.
        assertEquals(2, cursor.getCount());
        cursor.moveToLast();
        assertEquals(text(R.id.delay_txt), cursor.getString(0));
        // The Wi-Fi run is stored with wifiID 1.
        assertEquals(1, cursor.getInt(1));
        // downNet is stored without the KB/s unit the screen adds.
        assertEquals(text(R.id.download_txt), cursor.getString(2) + "KB/s");
        assertEquals(text(R.id.upload_txt), cursor.getString(3));
        // The date column uses yyyy/MM/dd.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), cursor.getString(4));
    }
}
