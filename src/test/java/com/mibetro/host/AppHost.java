package com.mibetro.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the app under Robolectric: starts stubs/server, points the app at it
 * through its Remote Config setting, starts the launcher activity and follows the activities that
 * the app starts and finishes. The app's own code computes everything; this only delivers input.
 */
public class AppHost {
    public static StubServer server;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Requests to other apps (camera, picker, dialer, ...) that were not answered yet. */
    public final List<ShadowActivity.IntentForResult> external = new ArrayList<>();
    public final List<Intent> externalLog = new ArrayList<>();

    public static synchronized StubServer startServer() throws Exception {
        if (server == null) {
            File dir = new File("target/stub-server");
            server = StubServer.start(0, dir);
            System.setProperty("javax.net.ssl.trustStore", StubServer.trustStore(dir).getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        System.setProperty("remoteConfig.ifsm_prod_url", "https://127.0.0.1:" + server.getPort());
        return server;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app the way the launcher does: the MAIN/LAUNCHER activity of the manifest. */
    public Activity launch() throws Exception {
        startServer();
        // The device's battery state, a sticky broadcast that the system always holds.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        push(intent, -1);
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) pop(stack.size() - 1);
                    break;
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        startIntents.add(intent);
        requestCodes.add(requestCode);
        controller.setup();
    }

    private final List<Intent> startIntents = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();

    private void pop(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        startIntents.remove(i);
        requestCodes.remove(i);
        c.pause().stop().destroy();
    }

    /**
     * Runs the main looper and lets the app's worker threads finish, starting the activities the
     * app asked for and closing those that finished, until nothing changes any more.
     */
    public void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 120_000;
        int quietRounds = 0;
        while (quietRounds < 10 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = step();
            if (changed || backgroundBusy()) quietRounds = 0; else quietRounds++;
            if (!changed) Thread.sleep(30);
        }
    }

    /** True while the app's code is at work on another thread (a task, a request on the wire). */
    private static boolean backgroundBusy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return true;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement frame : e.getValue()) {
                String cls = frame.getClassName();
                if (cls.startsWith("stubserver.") || cls.startsWith("sun.net.httpserver.")) break;
                if (cls.startsWith("com.mibetro.") || cls.startsWith("okhttp3.")) return true;
            }
        }
        return false;
    }

    private boolean step() throws Exception {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) continue;
            boolean top = i == stack.size() - 1;
            Intent startIntent = startIntents.get(i);
            int requestCode = requestCodes.get(i);
            pop(i);
            if (top && !stack.isEmpty()) {
                if (requestCode >= 0) {
                    shadowOf(current()).receiveResult(startIntent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                stack.get(stack.size() - 1).restart().resume().visible();
            }
            changed = true;
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Robolectric keeps every start twice (with and without its request code), newest last.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            ShadowActivity.IntentForResult r = current() == null ? null : shadowOf(current()).getNextStartedActivityForResult();
            started.add(0, r != null ? r : new ShadowActivity.IntentForResult(intent, -1, null));
        }
        for (ShadowActivity.IntentForResult r : started) {
            changed = true;
            Intent resolved = new Intent(r.intent);
            if (resolved.getComponent() == null) {
                ResolveInfo info = app().getPackageManager().resolveActivity(resolved, 0);
                if (info != null && info.activityInfo.packageName.equals(app().getPackageName())) {
                    resolved.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                }
            }
            if (resolved.getComponent() != null && resolved.getComponent().getPackageName().equals(app().getPackageName())) {
                push(r.intent.getComponent() != null ? r.intent : resolved, r.requestCode);
            } else {
                externalLog.add(r.intent);
                if (r.requestCode >= 0) external.add(r);
            }
        }
        return changed;
    }

    /** Answers the oldest unanswered request to another app. */
    public void answerExternal(int resultCode, Intent data) throws Exception {
        if (external.isEmpty()) throw new IllegalStateException("no request to another app is open");
        ShadowActivity.IntentForResult request = external.remove(0);
        shadowOf(current()).receiveResult(request.intent, resultCode, data);
        settle();
    }

    // ---- finding and using views ----

    public View find(String idOrText) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        if (current() != null) roots.add(current().getWindow().getDecorView());
        for (View root : roots) {
            View v = findIn(root, idOrText);
            if (v != null) return v;
        }
        return null;
    }

    private View findIn(View v, String idOrText) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (idOrText.equals(idName(v))) return v;
        if (v instanceof TextView && idOrText.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findIn(g.getChildAt(i), idOrText);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    public void type(String id, String text) throws Exception {
        View v = require(id);
        ((TextView) v).setText(text);
        settle();
    }

    /** Taps a view; a list row is tapped through its list, as a finger on the row would. */
    public void tap(String idOrText) throws Exception {
        View v = require(idOrText);
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            if (row.isClickable() || row.hasOnClickListeners()) break;
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView && !(row.isClickable() && row.hasOnClickListeners())) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        settle();
    }

    private View require(String idOrText) {
        View v = find(idOrText);
        if (v == null) throw new IllegalArgumentException("no view '" + idOrText + "' on screen");
        return v;
    }

    public Menu menu() {
        RoboMenu menu = new RoboMenu(current());
        current().onCreateOptionsMenu(menu);
        current().onPrepareOptionsMenu(menu);
        return menu;
    }

    public void menu(String title) throws Exception {
        Menu menu = menu();
        MenuItem item = findItem(menu, title);
        if (item == null) throw new IllegalArgumentException("no menu item '" + title + "'");
        current().onOptionsItemSelected(item);
        settle();
    }

    private MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle() != null && title.contentEquals(item.getTitle())) return item;
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), title);
                if (sub != null) return sub;
            }
        }
        return null;
    }

    public void back() throws Exception {
        current().onBackPressed();
        settle();
    }

    public void location(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        settle();
    }

    /** Lets time pass on the device: delayed work on the main looper runs as it falls due. */
    public void waitFor(Duration duration) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }
}
