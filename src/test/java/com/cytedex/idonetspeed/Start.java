/*
 * Runs the app under Robolectric as a scripted session. The static block points the files and
 * upload properties at a local HTTP server on a free port, and serve starts that server. launch
 * fakes the network and opens the launcher activity, while step performs one action and prints the
 * resulting screen. activities is a stack of ActivityControllers whose last entry is the visible
 * screen: open pushes onto it and back pops it. Other tests call these static helpers directly, so
 * HOST, server and the stack are shared across the JVM.
 */
package com.cytedex.idonetspeed;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import fileserver.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: plays the device and its user under Robolectric, with the file server
 * stand-in that the settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static final String HOST = "http://127.0.0.1:" + freePort();
    public static HttpServer server;
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    static {
        // Has to run before Constant is initialised, since FILE_HOST reads the property only once
        // into a static final field.
        System.setProperty("idonetspeed.files", HOST);
        System.setProperty("idonetspeed.upload", HOST + "/upload");
    }

    @Test
    public void start() throws Exception {
        // Size and rate come from the size and rate properties; the defaults are 16 << 20 =
        // 16,777,216 and 2 << 20 = 2,097,152.
        serve(Long.getLong("size", 16 << 20), Long.getLong("rate", 2 << 20));
        launch(System.getProperty("net", "wifi"));
        // Steps are separated by one or more spaces; the default "" splits into one empty token,
        // which is skipped.
        for (String step : System.getProperty("steps", "").split(" +")) {
            if (!step.isEmpty()) {
                step(step);
            }
        }
        // Gives open exchanges up to 60 seconds to finish before the server closes.
        server.stop(60);
    }

    public static void serve(long size, long rate) throws Exception {
        server = FileServer.start(Integer.parseInt(HOST.split(":")[2]), size, rate);
    }

    public static Activity launch(String net) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Drops earlier controllers without destroying them; they are simply no longer reached by
        // top.
        activities.clear();
        // The network is faked before opening, so the activity already sees it when it is created.
        network(net);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    public static Activity top() {
        // Needs at least one launched activity; an empty stack throws.
        return activities.get(activities.size() - 1).get();
    }

    /**
     * wifi, none, or a mobile network by its TelephonyManager type, such as lte.
     */
    public static void network(String net) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean wifi = net.equals("wifi");
        // The TelephonyManager field is found by name, so "lte" reads NETWORK_TYPE_LTE; an unknown
        // name throws NoSuchFieldException. Wi-Fi and none use 0.
        int subtype = wifi || net.equals("none") ? 0
                : TelephonyManager.class.getField("NETWORK_TYPE_" + net.toUpperCase()).getInt(null);
        // none installs a null active network; anything else is connected, available and of type
        // Wi-Fi or mobile.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                net.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, subtype, true, true));
        // Wi-Fi info is set even on mobile or none; the SSID comes from the ssid property, default
        // HomeWiFi.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(System.getProperty("ssid", "HomeWiFi"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * tap:VIEW_ID, allow or deny (the last permission request), net:NETWORK (with the broadcast),
     * wait:TEXT (until the screen shows it), history (the saved runs), stop (the server) or back;
     * then prints the screen.
     */
    public static void step(String step) throws Exception {
        System.out.println("> " + step);
        Application app = RuntimeEnvironment.getApplication();
        // A limit of 2 keeps any further colons inside the argument.
        String[] parts = step.split(":", 2);
        Activity activity = top();
        // The latest dialog may already be dismissed, so the code below also checks isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The view id is resolved from its resource name, so "start_img" finds R.id.start_img; a
        // showing dialog takes the tap instead of the activity.
        if (parts[0].equals("tap")) {
            (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView()
                    .findViewById(app.getResources().getIdentifier(parts[1], "id", app.getPackageName())).performClick();
        } else if (parts[0].matches("allow|deny")) {
            // The results array starts as zeros, which is PERMISSION_GRANTED. allow also grants
            // the permissions in the shadow app so later checks agree, while deny fills -1,
            // PERMISSION_DENIED.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            if (parts[0].equals("allow")) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                java.util.Arrays.fill(results, -1);
            }
            // Delivered straight to the activity, as the system would after the user answers.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (parts[0].equals("net")) {
            network(parts[1]);
            // The broadcast lets registered receivers react; changing the shadow network alone
            // only changes what later queries return.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (parts[0].equals("wait")) {
            waitFor(parts[1], 60);
        } else if (parts[0].equals("history")) {
            // Opens history.db directly and prints every saved row.
            System.out.println(DatabaseUtils.dumpCursorToString(SQLiteDatabase.openDatabase(
                    app.getDatabasePath("history.db").getPath(), null, 0).rawQuery("SELECT * FROM HistoryPal", null)));
        } else if (parts[0].equals("stop")) {
            // Stops at once, so any transfer in flight fails.
            server.stop(0);
        } else if (parts[0].equals("back")) {
            // The activity handles back itself; the controller stack is then moved by hand: the
            // top is paused, stopped and destroyed, and the one below is restarted and resumed.
            activity.onBackPressed();
            activities.remove(activities.size() - 1).pause().stop().destroy();
            activities.get(activities.size() - 1).restart().resume();
        }
        // Runs pending main-thread work, such as click effects and handler messages, before
        // looking for a newly started activity.
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the next intent consumes it. Only intents naming a component are opened, and open
        // prints the screen itself.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
        } else {
            System.out.println(screen());
        }
    }

    private static void open(Intent intent) throws Exception {
        if (!activities.isEmpty()) {
            // The current screen is paused and stopped, as when another activity covers it.
            activities.get(activities.size() - 1).pause().stop();
        }
        // setup takes the new activity through create, start and resume and makes it visible.
        activities.add(Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        System.out.println(screen());
    }

    public static boolean waitFor(String text, int seconds) throws InterruptedException {
        // seconds * 1000L is computed as a long; the loop polls every 20 ms until the deadline.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Handles messages posted from OkHttp and Timer threads before the screen text is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (screen().contains(text)) {
                return true;
            }
        }
        // A timeout returns false instead of throwing; the callers assert on it.
        return false;
    }

    public static String screen() {
        // Gives text such as "[AboutActivity] | 网速测试 | 版本 1.0".
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]");
        texts(top().getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), out.append(" [dialog]"));
        }
        // Adds the latest toast shown, not only one still visible.
        if (ShadowToast.getLatestToast() != null) {
            out.append(" [toast] ").append(ShadowToast.getTextOfLatestToast());
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Buttons and other TextView subclasses count too; hidden or empty views add nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        // Depth first in child order, so texts appear in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static int freePort() {
        // Port 0 lets the system pick a free port; the socket closes when the block ends, leaving
        // only the number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            // Rethrown unchecked because this runs inside a static field initializer.
            throw new IllegalStateException(e);
        }
    }
}
