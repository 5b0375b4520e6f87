/*
 * Sends each message both to Timber and to a java.util.logging logger named after the app package,
 * whose FileHandler writes rotating per-process files in the directory from LogTask. init must run
 * before file logging, because it sets the directory and namespace that getLogger and
 * getAllLogFiles read. close detaches the handler so init can attach a new one. format prefixes
 * every message with a shortened thread name, the thread id modulo 100 and the tag.
 */
package com.mibetro.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.mibetro.MibetroContext;
import com.mibetro.common.ui.lifecycle.LogTask;
import com.mibetro.devbrand.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import timber.log.Timber;

public class Log {
    /**
     * With 4 generations, %g stays a single digit from 0 to 3, which matches the single [0-9] in
     * getAllLogFiles. Each file rotates at 2 MiB, so a process keeps at most 8 MiB of logs.
     */
    private static final int FILES_COUNT_LIMIT = 4;
    private static final int BASE_FILE_SIZE_LIMIT = 2 * 1024 * 1024;
    private static final int LOG_STRUCTURE_VERSION_NUMBER = 1;
    private static final String LOG_BASE_FILE_NAME = String.format(Locale.US, "log-v%1$d.txt",
            LOG_STRUCTURE_VERSION_NUMBER);

    public static final String LOG_KEY_ALIAS = "com.mibetro.worktrack.log";

    private static FileHandler _handler;
    private static Logger _logger;

    private static String _nameSpace;
    private static File _logFilesDir;
    private static String _baseFileName;

    public static List<File> getAllLogFiles() {
        List<File> list = new ArrayList<File>();
        try {
            // looks like %g.processName.log-v1.txt
            final Pattern pattern = Pattern.compile("[0-9]\\..+\\." + Pattern.quote(LOG_BASE_FILE_NAME));
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return pattern.matcher(s).matches();
                }
            };

            // Matches the files of every process, not only the current one. listFiles returns null
            // when the directory is missing; that case, or a call before init, ends in the catch,
            // which logs and returns whatever was collected so far.
            File[] files = _logFilesDir.listFiles(filter);
            for (File file : files) {
                if (file.exists()) {
                    list.add(file);
                }
            }
        } catch (Exception e) {
            e("LogTask", e.getMessage());
        }
        return list;
    }

    public static void close() {
        if (_handler != null) {
            // The handler is detached before flush and close so no record reaches a closed
            // handler, and nulling it lets init run again.
            getLogger().removeHandler(_handler);
            _handler.flush();
            _handler.close();
            _handler = null;
        }
    }

    public static void d(String tag, String message) {
        // Both d overloads write at INFO in the file, the same level as i; only the Timber call
        // tells them apart.
        getLogger().log(Level.INFO, format(tag, message));
        Timber.d(format(tag, message));
    }

    public static void e(String tag, String message) {
        getLogger().log(Level.SEVERE, format(tag, message));
        Timber.e(format(tag, message));
    }

    private static String format(String tag, String msg) {
        // A thread named "AsyncTask #2" with id 117, logging tag "Sync" and message "done", gives
        // "[AT 17] Sync: done".
        return "[" + formatThreadName() + ' ' + Thread.currentThread().getId() % 100 + "] " + tag
                + ": " + msg;
    }

    private static String formatThreadName() {
        // We format all IntentService thread names as "IS:Fetch User Info"
        // -> "IS:Fetch"
        // Other threads are shortened to their capital letters when there are 2 to 5 of them.
        String name = Thread.currentThread().getName();
        if (Tools.isEmpty(name)) {
            return "??";
        }
        int i;
        int p;
        int length = name.length();
        // Names of up to four characters, such as "main", are kept whole.
        if (length <= 4) {
            return name;
        }

        if (name.contains("IntentService")) {
            p = name.indexOf('[');
            if (p != -1) {
                int p1 = p + 1;
                // Scanning starts two characters past '[', so at least two characters are kept
                // even if the second is uppercase. For "IntentService[FetchUserInfo]" the scan
                // stops at the 'U' at index 19 and yields "IS:Fetch". Without a later uppercase
                // letter, or with a bracket too near the end, the result runs to the end of the
                // name.
                i = p1 + 2; // "Fe"
                if (i <= length) {
                    while (i < length) {
                        if (!Character.isUpperCase(name.charAt(i))) {
                            i++;
                        } else {
                            break;
                        }
                    }
                } else {
                    i = length;
                }
                return "IS:" + name.substring(p1, i);
            }
        }

        StringBuilder sb = new StringBuilder(10);
        for (int n = 0; n < length; n++) {
            char c = name.charAt(n);
            if (Character.isUpperCase(c)) {
                sb.append(c);
            }
        }
        // "RxComputationThreadPool-1" gives "RCTP", while "Thread-5" has only one capital and is
        // returned unchanged.
        if (sb.length() >= 2 && sb.length() <= 5) {
            return sb.toString();
        }
        return name;
    }

    public static Logger getLogger() {
        // The logger is cached on first use, so it keeps the name _nameSpace had at that moment.
        if (_logger == null) {
            try {
                _logger = Logger.getLogger(_nameSpace);
            } catch (Exception e) {
                _logger = Logger.getLogger(_nameSpace);
            }
        }
        return _logger;
    }

    public static void i(String tag, String message) {
        getLogger().log(Level.INFO, format(tag, message));
        Timber.i(format(tag, message));
    }

    private static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        // This is the fallback when the pid is not among the running processes, e.g.
        // "unknown.process.4321". Either way, each process gets its own file set.
        return "unknown.process." + pid;
    }

    public static void init(MibetroContext mibetroContext) {
        // Repeated calls are ignored while a handler is open.
        if (_handler != null) {
            i("Logger", "File log is already initialized.");
            return;
        }

        Context androidContext = mibetroContext.getAndroidContext();
        _logFilesDir = LogTask.getLogDirectory(androidContext);
        _nameSpace = androidContext.getPackageName();
        _baseFileName = androidContext.getString(R.string.send_extra_log_file_name);

        Logger prepareLogger = Logger.getLogger(_nameSpace);

        try {
            final String fileName = _logFilesDir + File.separator + "%g." + getCurrentProcessName(androidContext)
                    + "."
                    + LOG_BASE_FILE_NAME;
            // LogFormatter replaces the FileHandler's default XML format. An IOException is
            // rethrown unchecked, so a failed file setup aborts init.
            _handler = new FileHandler(fileName, BASE_FILE_SIZE_LIMIT, FILES_COUNT_LIMIT, false);
            _handler.setFormatter(new LogFormatter());
            getLogger().addHandler(_handler);

            i("Logger", "File log has been initialized");
        } catch (IOException e) {
            throw new RuntimeException("Logger can't create log file", e);
        }
    }

    public static void logBattery(String tag, Context context) {
        d(tag, "battery = " + Tools.getBatteryLevel(context) + "%");
    }

    public static void logMemory(String tag, String message) {
        final Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        // Heap and free sizes are divided by 1024 to give KB, matching the PSS fields, which
        // Debug.MemoryInfo already reports in KB. An empty message is followed by ":\r\n".
        d("mem " + tag,
                Tools.nvl(message)
                        + (Tools.isEmpty(message) ? ":\r\n" : "")
                        + " allocated heap = "
                        + Debug.getNativeHeapAllocatedSize() / 1024
                        + ", free heap = "
                        + Debug.getNativeHeapFreeSize() / 1024
                        + ", free memory = "
                        + Runtime.getRuntime().freeMemory() / 1024
                        + ", dalvik PSS = "
                        + mi.dalvikPss
                        + ", native PSS = "
                        + mi.nativePss
                        + ", other PSS = "
                        + mi.otherPss
        );
    }

    public static void w(String tag, String message) {
        getLogger().log(Level.WARNING, format(tag, message));
        Timber.w(format(tag, message));
    }

    public static void d(String tag, String message, Throwable e) {
        getLogger().log(Level.INFO, format(tag, message), e);
        Timber.d(e, format(tag, message));
    }

    public static void e(String tag, String message, Throwable e) {
        // The throwable goes to both sinks, so LogFormatter appends its message and stack trace to
        // the file entry.
        getLogger().log(Level.SEVERE, format(tag, message), e);
        Timber.e(e, format(tag, message));
    }
}
