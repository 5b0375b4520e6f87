package com.mibetro.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.BatteryManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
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

    /** Starts a new stubs/server from its seed data (stopping the last one) and points the app at it. */
    public static synchronized StubServer startServer() throws Exception {
        // The same port for every start in one run: the app keeps the discovery URL it was given.
        int port = server == null ? 0 : server.getPort();
        if (server != null) server.stop();
        File dir = new File("target/stub-server");
        server = StubServer.start(port, dir);
        System.setProperty("javax.net.ssl.trustStore", StubServer.trustStore(dir).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("remoteConfig.ifsm_prod_url", "https://127.0.0.1:" + server.getPort());
        return server;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app the way the launcher does: the MAIN/LAUNCHER activity of the manifest. */
    public Activity launch() throws Exception {
        startServer();
        synchronized (WorkJobScheduler.WORK) {
            WorkJobScheduler.WORK.clear();
        }
        // A new process: JobIntentService keeps its enqueuers (with the last run's JobScheduler) in a static map.
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // The device's battery state, a sticky broadcast that the system always holds.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The phone has a back camera and mounted shared storage.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The device's log buffer, which stubs/bin/logcat dumps.
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("target/device.log"), true);
        forgetFileProviderRoots();
        startProcess();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        push(intent, -1);
        settle();
        return current();
    }

    /** Starts the app and logs in through its login screen, as a person would. */
    public Activity login(String user, String password) throws Exception {
        launch();
        return signIn(user, password);
    }

    /** Logs in through the login screen that is showing, as a person would. */
    public Activity signIn(String user, String password) throws Exception {
        type("fieldUsername", user);
        type("fieldPassword", password);
        type("fieldCompany", "demo");
        tap("fieldSubmit");
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // As the system does for a screen that goes to the back: it stops and saves its state.
        if (!stack.isEmpty() && !inBackground) stack.get(stack.size() - 1).pause().stop().saveInstanceState(new Bundle());
        inBackground = false;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) pop(stack.size() - 1);
                    break;
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, parcelled(intent));
        stack.add(controller);
        startIntents.add(intent);
        requestCodes.add(requestCode);
        controller.setup();
    }

    /** The system hands an activity its own copy of the intent, written to a parcel and read back. */
    private Intent parcelled(Intent intent) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(app().getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    private final List<Intent> startIntents = new ArrayList<>();
    private boolean inBackground;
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
            reportLocation();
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
                    // With the request code of this start: Robolectric's lookup by intent mixes up
                    // two open starts of the same activity class.
                    shadowOf(current()).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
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

    /** Answers the newest unanswered request to another app. */
    public void answerExternal(int resultCode, Intent data) throws Exception {
        if (external.isEmpty()) throw new IllegalStateException("no request to another app is open");
        ShadowActivity.IntentForResult request = external.remove(external.size() - 1);
        // The other app covered the app's screen: it was paused and stopped, and comes back with
        // the result before it resumes.
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        shadowOf(current()).receiveResult(request.intent, resultCode, data);
        top.restart().resume().visible();
        settle();
    }

    /** Answers the system's permission prompt that the app opened last. */
    public void permissions(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (!external.isEmpty() && android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(external.get(external.size() - 1).intent.getAction())) {
            // On the App info screen the person switches the asked permission and comes back.
            if (grant && request != null) shadowOf(app()).grantPermissions(request.requestedPermissions);
            answerExternal(Activity.RESULT_CANCELED, null);
            return;
        }
        if (request == null) throw new IllegalStateException("no permission prompt is open");
        int[] results = new int[request.requestedPermissions.length];
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // As the system does: after one denial the app may explain and ask again; a second denial is for good.
        for (String permission : request.requestedPermissions) {
            boolean deniedBefore = !grant && !deniedOnce.add(permission);
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant && !deniedBefore);
        }
        external.removeIf(r -> "android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction()));
        // The prompt is closed, so the activity may ask again (as the system's own delivery does).
        java.lang.reflect.Field open = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        open.setAccessible(true);
        open.setBoolean(current(), false);
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    private final java.util.Set<String> deniedOnce = new java.util.HashSet<>();

    // ---- finding and using views ----

    public View find(String idOrText) {
        return find(idOrText, 1);
    }

    /** The view at that position (from 1) among those with the id or text; an open dialog covers the screen. */
    public View find(String idOrText, int position) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) found.addAll(findIn(root, idOrText));
        return found.size() < position ? null : found.get(position - 1);
    }

    /** What a finger reaches: the current screen's open dialogs, else the screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        if (roots.isEmpty() && current() != null) roots.add(current().getWindow().getDecorView());
        return roots;
    }

    private List<View> findIn(View v, String idOrText) {
        List<View> found = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return found;
        if (idOrText.equals(idName(v)) || v instanceof TextView && idOrText.contentEquals(((TextView) v).getText())) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) found.addAll(findIn(g.getChildAt(i), idOrText));
        }
        return found;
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
        // A field made of a label and an edit box (found by its id or its label) takes the text in its edit box.
        View field = v instanceof ViewGroup ? firstOfType(v, android.widget.EditText.class) : v instanceof android.widget.EditText ? v : fieldBeside(v);
        if (field != null) v = field;
        ((TextView) v).setText(text);
        settle();
    }

    /**
     * A person taps at a person's pace: after a handled tap the app's buttons ignore taps for a
     * while (longer after a slow handler, on the device's real clock), so wait until that is over.
     */
    private static void waitUntilTapsAreTaken() throws Exception {
        Class<?> listener = Class.forName("com.mibetro.common.ui.controls.SafeClickListener");
        java.lang.reflect.Field last = listener.getDeclaredField("_lastClickTime");
        java.lang.reflect.Field window = listener.getDeclaredField("_safeDuration");
        last.setAccessible(true);
        window.setAccessible(true);
        long wait = last.getLong(null) + window.getLong(null) + 1 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
    }

    /**
     * A label's field: the first text field after the label in its row (or inside the view, when
     * it is a labelled field's layout), else the view itself.
     */
    private static View fieldBeside(View label) {
        if (label instanceof ViewGroup) {
            ViewGroup field = (ViewGroup) label;
            for (int i = 0; i < field.getChildCount(); i++) {
                View inner = fieldBeside(field.getChildAt(i));
                if (inner instanceof android.widget.EditText) return inner;
            }
        }
        if (!(label.getParent() instanceof ViewGroup)) return label;
        ViewGroup row = (ViewGroup) label.getParent();
        for (int i = row.indexOfChild(label) + 1; i < row.getChildCount(); i++) {
            View field = row.getChildAt(i);
            if (field instanceof android.widget.EditText && field.getVisibility() == View.VISIBLE) return field;
        }
        return label;
    }

    /** The first view of the type in the tree under v (v itself included), or null. */
    private static View firstOfType(View v, Class<? extends View> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstOfType(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void tap(String idOrText) throws Exception {
        tap(idOrText, 1);
    }

    /** Taps a view (the nth, from 1, of those alike); a list row is tapped through its list, as a finger on the row would. */
    public void tap(String idOrText, int nth) throws Exception {
        View v = require(idOrText, nth);
        waitForNextTap();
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


    /** A person's taps are some seconds apart (the app ignores a tap up to 5 s after a slow one). */
    private static void waitForNextTap() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntilTapsAreTaken();
    }

    /**
     * A finger on the middle of the view: the touch goes down and up at that point of its window,
     * so whatever view lies on top there takes it, as on the phone's screen.
     */
    public void touch(String idOrText) throws Exception {
        View v = require(idOrText);
        waitForNextTap();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            v.getRootView().dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        settle();
    }

    private View require(String idOrText) {
        return require(idOrText, 1);
    }

    private View require(String idOrText, int position) {
        View v = find(idOrText, position);
        if (v == null && position == 1) v = scrollTo(idOrText);
        if (v == null) throw new IllegalArgumentException("no view '" + idOrText + "'" + (position > 1 ? " number " + position : "") + " on screen");
        return v;
    }

    public Menu menu() {
        Menu menu = new androidx.appcompat.view.menu.MenuBuilder(current());
        current().onCreateOptionsMenu(menu);
        current().onPrepareOptionsMenu(menu);
        return menu;
    }

    public void menu(String title) throws Exception {
        androidx.appcompat.view.menu.MenuBuilder menu = (androidx.appcompat.view.menu.MenuBuilder) menu();
        MenuItem item = findItem(menu, title);
        if (item == null) throw new IllegalArgumentException("no menu item '" + title + "'");
        // As the framework does: the item's own click listener first, then the activity.
        if (!((androidx.appcompat.view.menu.MenuItemImpl) item).invoke()) current().onOptionsItemSelected(item);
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

    /** Presses Back: an open dialog takes it first, as on a phone. */
    public void back() throws Exception {
        List<Dialog> open = dialogs();
        if (open.isEmpty()) current().onBackPressed(); else open.get(open.size() - 1).onBackPressed();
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
        deviceLocation = location;
        lastFixAt = System.currentTimeMillis();
        settle();
    }

    private Location deviceLocation;
    private long lastFixAt;

    /** Once a location is set, the device's GPS keeps reporting it about once a second, as a real one does. */
    private void reportLocation() {
        if (deviceLocation == null || System.currentTimeMillis() - lastFixAt < 1000) return;
        lastFixAt = System.currentTimeMillis();
        Location fix = new Location(deviceLocation);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Lets time pass on the device: delayed work on the main looper runs as it falls due, and so do
     * the jobs that the app gave the JobScheduler, as the system would start them.
     */
    public void waitFor(Duration duration) throws Exception {
        long end = SystemClock.uptimeMillis() + duration.toMillis();
        while (true) {
            runDueJobs();
            long now = SystemClock.uptimeMillis();
            if (now >= end) break;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, end - now)));
            settle();
        }
        settle();
    }

    private final Map<Integer, Long> jobSeenAt = new HashMap<>();
    private final Map<Integer, JobInfo> jobSeen = new HashMap<>();

    private void runDueJobs() throws Exception {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        long now = SystemClock.uptimeMillis();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (jobSeen.get(job.getId()) != job) {
                jobSeen.put(job.getId(), job);
                jobSeenAt.put(job.getId(), now);
            }
            if (now - jobSeenAt.get(job.getId()) < job.getMinLatencyMillis()) continue;
            runJob(job);
        }
    }

    /** Runs a job that the app gave the JobScheduler now, as the system does when its time comes. */
    public void runJob(int jobId) throws Exception {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(jobId);
        if (job == null) throw new IllegalStateException("no job " + jobId + " is scheduled");
        runJob(job);
    }

    private void runJob(JobInfo job) throws Exception {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobSeen.remove(job.getId());
        scheduler.cancel(job.getId());
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(job.getService().getClassName());
        Service service = Robolectric.buildService(cls).create().get();
        if (service instanceof JobService) {
            ((JobService) service).onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(),
                    null, 0, false, false, false, null, null, null));
        } else {
            // A JobIntentService: its work items are handled one by one on a worker thread.
            List<JobWorkItem> work;
            synchronized (WorkJobScheduler.WORK) {
                work = WorkJobScheduler.WORK.remove(job.getId());
            }
            Method handle = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            for (JobWorkItem item : work == null ? new ArrayList<JobWorkItem>() : work) {
                AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                    try {
                        handle.invoke(service, item.getIntent());
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        }
        settle();
    }

    /** Delivers a push message the way the host hands one to the app's messaging service. */
    public void push(Bundle data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName()).putExtras(data);
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        runDueJobs();
        settle();
    }

    /** Turns the open date picker to a day (month 1-12), as a person would before tapping OK. */
    public void date(int year, int month, int day) throws Exception {
        for (Dialog d : dialogs()) if (d instanceof android.app.DatePickerDialog) ((android.app.DatePickerDialog) d).updateDate(year, month - 1, day);
        settle();
    }

    /** Scrolls a list to its end, as the person's finger would. */
    public void scrollToEnd(String id) throws Exception {
        android.widget.AbsListView list = (android.widget.AbsListView) require(id);
        list.setSelection(list.getCount() - 1);
        settle();
    }

    /** Turns the open time picker to the given time, as the person sets its dial (then taps OK). */
    public void time(int hour, int minute) throws Exception {
        android.widget.TimePicker picker = null;
        for (Dialog d : dialogs()) {
            View found = firstOfType(d.getWindow().getDecorView(), android.widget.TimePicker.class);
            if (found != null) picker = (android.widget.TimePicker) found;
        }
        if (picker == null) throw new IllegalStateException("no time picker is open");
        picker.setHour(hour);
        picker.setMinute(minute);
        settle();
    }


    /** The current screen's open dialogs (those of closed screens are gone with them), newest last. */
    public List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && owner(d) == current()) {
            shown.remove(d); // shown again: newest
            shown.add(d);
        }
        return shown;
    }

    private static Activity owner(Dialog d) {
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The screen as text: activity, title, menu, visible views, dialogs and intents to other apps. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity a = current();
        if (a == null) return "(no activity: the app is closed)\n";
        out.append("== ").append(a.getClass().getSimpleName()).append("  title: ").append(a.getTitle()).append('\n');
        if (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null) {
            ActionBar bar = ((AppCompatActivity) a).getSupportActionBar();
            out.append("action bar: ").append(bar.getTitle());
            if (bar.getSubtitle() != null) out.append(" / ").append(bar.getSubtitle());
            out.append('\n');
        }
        out.append("menu:");
        appendMenu(out, menu(), "");
        out.append('\n');
        dump(out, a.getWindow().getDecorView(), "  ");
        for (Dialog d : dialogs()) {
            out.append("dialog:\n");
            dump(out, d.getWindow().getDecorView(), "  ");
        }
        for (Notification n : notifications()) {
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (Intent i : externalLog) out.append("intent to another app: ").append(i.toUri(0)).append('\n');
        externalLog.clear();
        return out.toString();
    }

    private void appendMenu(StringBuilder out, Menu menu, String prefix) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            out.append(" [").append(prefix).append(item.getTitle()).append(']');
            if (item.hasSubMenu()) appendMenu(out, item.getSubMenu(), item.getTitle() + " > ");
        }
    }

    private void dump(StringBuilder out, View v, String indent) {
        if (v.getVisibility() != View.VISIBLE || v instanceof ActionBarContainer) return;
        String id = idName(v);
        String text = null;
        if (v instanceof CompoundButton) {
            text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) v).getText();
        } else if (v instanceof TextView) {
            text = ((TextView) v).getText().toString();
            if (text.isEmpty() && ((TextView) v).getHint() != null) text = "(" + ((TextView) v).getHint() + ")";
        }
        boolean own = id != null && isAppId(v);
        boolean shown = own || (text != null && !text.isEmpty());
        if (shown) {
            out.append(indent).append(v.getClass().getSimpleName());
            if (own) out.append(" #").append(id);
            if (text != null) out.append(" \"").append(text.replace("\n", "\\n")).append('"');
            if (!v.isEnabled()) out.append(" (disabled)");
            if (v instanceof AdapterView) out.append(" ").append(((AdapterView<?>) v).getCount()).append(" rows");
            out.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(out, g.getChildAt(i), shown ? indent + "  " : indent);
        }
    }

    /** Ids of the app's own views, not of the frames that AppCompat puts around them. */
    private static boolean isAppId(View v) {
        String cls = v.getClass().getName();
        return !cls.startsWith("androidx.") || v.getClass().getSimpleName().startsWith("AppCompat");
    }

    /** Scrolls the lists on screen, as a finger would, until a row shows the view; null if none does. */
    public View scrollTo(String idOrText) {
        if (current() == null) return null;
        List<AdapterView<?>> lists = new ArrayList<>();
        for (View root : roots()) collectLists(root, lists);
        for (AdapterView<?> list : lists) {
            for (int position = 0; position < list.getCount(); position++) {
                list.setSelection(position);
                shadowOf(Looper.getMainLooper()).idle();
                List<View> found = findIn(list, idOrText);
                if (!found.isEmpty()) return found.get(0);
            }
        }
        return null;
    }

    private void collectLists(View v, List<AdapterView<?>> lists) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AdapterView) lists.add((AdapterView<?>) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectLists(((ViewGroup) v).getChildAt(i), lists);
        }
    }

    /** Draws a finger stroke across a view (down, a zigzag of moves, up), as on a signature pad. */
    public void stroke(String idOrText) throws Exception {
        View v = require(idOrText);
        float width = v.getWidth(), height = v.getHeight();
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 10 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(start, start + i * 20L, action,
                    width * (0.1f + 0.08f * i), height * (i % 2 == 0 ? 0.4f : 0.6f), 0);
            v.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /** Adds a person with an e-mail address to the phone's address book; returns the contact's URI. */
    public android.net.Uri addContact(String name, String email) {
        if (addressBook == null) {
            addressBook = Robolectric.buildContentProvider(AddressBook.class).create(android.provider.ContactsContract.AUTHORITY).get();
        }
        long id = addressBook.rows.size() + 1;
        addressBook.rows.add(new Object[] {id, id, name, email});
        return android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, id);
    }

    private AddressBook addressBook;

    /** The phone's address book: people and their e-mail addresses, looked up by contact id. */
    public static class AddressBook extends android.content.ContentProvider {
        final List<Object[]> rows = new ArrayList<>();

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.ContactsContract.CommonDataKinds.Email._ID,
                    android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID, android.provider.ContactsContract.Contacts.DISPLAY_NAME,
                    android.provider.ContactsContract.CommonDataKinds.Email.DATA});
            for (Object[] row : rows) {
                if (selection == null || !selection.contains(android.provider.ContactsContract.CommonDataKinds.Email.CONTACT_ID)
                        || String.valueOf(row[1]).equals(selectionArgs[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(android.net.Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    }

    /**
     * Plays another user on another device: logs in to stubs/server as that user and sends one
     * request (XML as the app would send it); returns the server's answer.
     */
    public static String serverRequest(String user, String password, String xml) throws Exception {
        String cookie = null;
        String answer = null;
        for (String body : new String[] {"<l u=\"" + user + "\" p=\"" + password + "\" c=\"demo\" h=\"1\"/>", xml}) {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                    "https://127.0.0.1:" + server.getPort() + "/JCService/Secured.aspx").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            connection.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            answer = new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            if (cookie == null) cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        return answer;
    }

    /**
     * The system stops the app's process (its activities and memory are gone, its files and
     * preferences stay) and the person starts it again from the launcher.
     */
    public Activity restart() throws Exception {
        while (!stack.isEmpty()) pop(stack.size() - 1);
        Application old = app();
        Application fresh = old.getClass().getDeclaredConstructor().newInstance();
        java.lang.reflect.Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(fresh, old.getBaseContext());
        RuntimeEnvironment.application = fresh;
        RuntimeEnvironment.setApplicationSupplier(() -> fresh);
        startProcess();
        fresh.onCreate();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        push(intent, -1);
        settle();
        return current();
    }

    /** Presses Home: the app goes to the background (its screen stops) and stays running. */
    public void home() throws Exception {
        stack.get(stack.size() - 1).pause().stop();
        inBackground = true;
        // ProcessLifecycleOwner tells the app it went to the background 700 ms after its last screen paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        settle();
    }

    /** The app's notifications that the system shows now. */
    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the newest notification: the system sends its content intent. */
    public void tapNotification() throws Exception {
        List<Notification> shown = notifications();
        if (shown.isEmpty()) throw new IllegalStateException("no notification is shown");
        shown.get(shown.size() - 1).contentIntent.send();
        settle();
    }

    /**
     * Takes the device's connection down or up. While it is down stubs/server cannot be reached;
     * the system announces each change with CONNECTIVITY_ACTION.
     */
    public void network(boolean up) throws Exception {
        server.setReachable(up);
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (up) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /**
     * As the system does when it starts the app's process: it creates the manifest's startup
     * provider, which makes ProcessLifecycleOwner follow the activities. A new process starts
     * without the static state that androidx.startup and ProcessLifecycleOwner kept from the last one.
     */
    private static void startProcess() throws Exception {
        java.lang.reflect.Field initializer = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        Object owner = androidx.lifecycle.ProcessLifecycleOwner.get();
        for (String name : new String[] {"startedCounter", "resumedCounter", "pauseSent", "stopSent"}) {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, name.endsWith("Sent") ? (Object) true : (Object) 0);
        }
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.mibetro.worktrack.androidx-startup");
    }

    /**
     * Each test's app has its own files folder, as a fresh process on a phone: the FileProvider's
     * roots, which it keeps in a static cache, are read again from it.
     */
    private static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }
}
