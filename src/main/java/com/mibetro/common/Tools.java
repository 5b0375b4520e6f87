/*
 * Static helpers for the app. They turn bundles, intents, devices, carriers and stack traces into
 * log strings, read streams and files into byte arrays, build objects through private no-argument
 * or ParcelReader constructors, and handle small numeric, money, phone and string tasks. Most
 * methods stand alone. getDeviceInfoForServerLog joins getDeviceInfo, getBuildVersion,
 * getUniqueInstallationId and getCarrierInfo. readFromFile relies on readAllFromStream and
 * closeSafe. The newPrivateInstance overloads find their constructor through the two private
 * lookup methods. The class holds no mutable state.
 */
package com.mibetro.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.utils.tools.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Tools {
    private static final String TAG = "Tools";

    public static final int[]    EMPTY_INT_ARRAY     = new int[]{};
    public static final String[] EMPTY_STRING_ARRAY = new String[]{};

    /**
     * Matches each run of characters that are neither digits nor '+', so preparePhoneNumberForCall
     * can strip them in one replaceAll.
     */
    private static final Pattern DISALLOWED_PHONE_SYMBOLS_PATTERN = Pattern.compile("[^0-9\\+]+");

    /** Prevents instantiation of the class. */
    private Tools() {}

    /**
     * Throws IllegalStateException carrying errorMessage when value is false, and does nothing
     * otherwise.
     */
    public static void assertTrue(String errorMessage, boolean value) {
        if (!value) {
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * A null argument is ignored. An IOException from close is logged at debug level and
     * swallowed, so callers such as finally blocks never see it.
     */
    public static void closeSafe(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.d(TAG + " closeSafe", "Failed to close " + closeable + " \r\n" + "Exception: " + e);
            }
        }
    }

    /**
     * Returns exactly -1, 0 or 1 by direct comparison instead of subtraction, which could overflow
     * for operands far apart, such as Integer.MIN_VALUE and 1.
     */
    public static int compare(int int1, int int2) {
        return int1 == int2 ? 0 : int1 < int2 ? -1 : 1;
    }

    public static int compare(long long1, long long2) {
        return long1 == long2 ? 0 : long1 < long2 ? -1 : 1;
    }

    /**
     * Adding 0.5f before the int cast rounds positive results to the nearest pixel. For example,
     * 3dp at density 2.625 gives 7.875 + 0.5 = 8.375, which becomes 8.
     */
    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }

    /**
     * Negative amounts are negated so the minus sign comes before the dollar sign: -12.5 becomes
     * "-$12.50" and zero becomes "$0.00". Locale.US fixes the '.' decimal separator.
     */
    public static String formatMoney(BigDecimal money) {
        if (money == null) {
            return "N/A";
        } else if (money.compareTo(BigDecimal.ZERO) >= 0) {
            return String.format(Locale.US, "$%.2f", money);
        } else {
            return String.format(Locale.US, "-$%.2f", money.negate());
        }
    }

    /**
     * Returns the battery level. Returns value between 0 and 100.
     */
    public static float getBatteryLevel(Context context) {
        // Reads the sticky battery broadcast, restricted to senders holding the app's receiver permission.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), "com.mibetro.ifsm.receiver", null);
        // A missing extra defaults to 0. Otherwise, for example, level 45 with scale 100 yields
        // 45.0.
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        return (level / (float)scale) * 100;
    }

    /**
     * Reads versionName of this app's own package. If the package lookup fails, the error is
     * logged and the empty string is returned.
     */
    public static String getBuildVersion(Context context) {
        String buildVersion = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            buildVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.e(TAG, "App Version Name is empty", nameNotFoundException);
        }

        return buildVersion;
    }

    /**
     * Reading any key, here the dummy "fake" whose value is ignored, forces the bundle to unparcel
     * inside the try. Any unparceling failure then becomes a returned message instead of an
     * exception, and toString reports the unpacked contents.
     */
    public static String getBundleInfoForLog(Bundle bundle) {
        if (bundle == null) {
            return "bundle = null";
        }

        try {
            // First operation that unparcels content
            bundle.getBoolean("fake", false);
            return bundle.toString();
        } catch (Exception e) {
            return "Failed to unparcel bundle: " + e;
        }
    }

    /**
     * Any exception, including a missing telephony service, is reduced to "Net: " plus the
     * exception class. The phone-type check comes before the SIM check, so a device with no phone
     * radio always reports "not phone".
     */
    public static String getCarrierInfo(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return "Net: not phone";
            } else if (!telephonyManager.hasIccCard()) {
                return "Net: no SIM";

            } else {
                return "Net: '" + telephonyManager.getNetworkOperator() + "', '" +
                        telephonyManager.getNetworkOperatorName() + "', '" +
                        telephonyManager.getNetworkCountryIso() + "', " +
                        telephonyManager.getNetworkType() +
                        " Sim: '" + telephonyManager.getSimOperator();
            }
        } catch (Exception e) {
            return "Net: " + e.getClass();
        }
    }

    /**
     * Frames up to and including this method's own frame are skipped, because skipLines is cleared
     * only after that frame is seen. Output therefore starts at the caller, one CRLF-terminated
     * frame per line.
     */
    public static String getCurrentStackTrace() {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        StringBuilder result = new StringBuilder("Stack trace:\r\n");
        boolean skipLines = true;
        for (StackTraceElement element : stacktrace) {
            if (!skipLines) {
                result.append(element);
                result.append("\r\n");
            }

            if (element.getClassName().contains(Tools.class.getSimpleName()) && "getCurrentStackTrace".equals(element.getMethodName())) {
                skipLines = false;
            }
        }

        return result.toString();
    }

    public static String getDebugLogTag(Object instance) {
        return getDebugLogTag(instance.getClass());
    }

    /**
     * Returns the first declared constructor with no parameters, private ones included, or throws
     * NoSuchMethodException.
     */
    private static <T> Constructor<T> getDefaultConstructor(Class<T> clazz) throws NoSuchMethodException {
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            if (constructor.getParameterTypes().length == 0) {
                @SuppressWarnings("unchecked")
                Constructor<T> toBeReturn = (Constructor<T>)constructor;
                return toBeReturn;
            }
        }

        throw new NoSuchMethodException("Can't find default constructor for class '" + clazz + "'");
    }

    public static String getDeviceInfo() {
        return Build.PRODUCT + ", " + Build.MANUFACTURER + ", " + Build.BRAND + ", " + Build.MODEL + ", " + Build.VERSION.RELEASE;
    }

    /**
     * Builds one line for server logs from the device, app version, package name, hashed
     * installation ID and carrier details.
     */
    public static String getDeviceInfoForServerLog(Context context) {
        return "Android: " + getDeviceInfo() + " Application Version: " + getBuildVersion(context) +
                "; App: '" + context.getPackageName() + "'; ID: '" + getUniqueInstallationId(context) + "'; " +
                getCarrierInfo(context);
    }

    /**
     * Null extras still produce the "bundle = null" text. The data URI is appended only when
     * present.
     */
    public static String getExtrasInfoForLog(Intent intent) {
        if (intent == null) {
            return "intent = null";
        }

        try {
            String result = getBundleInfoForLog(intent.getExtras());
            if (intent.getData() != null) {
                result += " URI = " + intent.getData();
            }

            return result;
        } catch (Exception e) {
            return "Failed to unparcel intent: " + e;
        }
    }

    /**
     * Matches only a constructor whose single parameter type is exactly ParcelReader; a subclass
     * parameter does not qualify.
     */
    private static <T> Constructor<T> getParcelReaderConstructor(Class<T> clazz) throws NoSuchMethodException {
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            Class<?>[] argTypes = constructor.getParameterTypes();
            if (argTypes.length == 1 && argTypes[0] == ParcelReader.class) {
                @SuppressWarnings("unchecked")
                Constructor<T> toBeReturn = (Constructor<T>)constructor;
                return toBeReturn;
            }
        }

        throw new NoSuchMethodException("Can't find default constructor for class '" + clazz + "'");
    }

    public static String getShortClassName(Object obj) {
        return getShortClassName(obj.getClass());
    }

    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Reports a 32-bit hash of ANDROID_ID in hex with an "0x" prefix, padded on the left with '0'
     * toward eight digits. A negative hash already gives eight digits. If lookup or hashing
     * throws, as on a null ID, the result is "0x0 " followed by the exception class.
     */
    private static String getUniqueInstallationId(Context context) {
        try {
            final String id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            return "0x" + StringTools.padLeft(Integer.toHexString(id.hashCode()), 8, '0');
        } catch (Exception e) {
            return "0x0 " + e.getClass();
        }
    }

    /**
     * True only when getParcelReaderConstructor finds a constructor. Its NoSuchMethodException is
     * turned into false.
     */
    public static <T> boolean hasParcelReaderConstructor(Class<T> clazz) {
        try {
            getParcelReaderConstructor(clazz);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the first character is tested: "7.2" matches, while "17.0" does not. A missing package
     * gives "" and so false.
     */
    public static boolean is7xBuild(Context context) {
        String buildVersion = getBuildVersion(context);
        return buildVersion.startsWith("7");
    }

    public static boolean isEmpty(CharSequence s) {
        return StringTools.isEmpty(s);
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); 
    }

    /**
     * Any failure of the reflective no-argument construction, such as a missing or inaccessible
     * constructor, is rethrown as RuntimeException with the class in the message.
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create instance: '" + clazz + "'", e);
        }
    }

    /**
     * Unlike newInstance, setAccessible lets this reach private no-argument constructors.
     */
    public static <T> T newPrivateInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = getDefaultConstructor(clazz);
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create instance: '" + clazz + "'", e);
        }
    }

    /**
     * Passes reader to a private-capable constructor taking exactly one ParcelReader. Lookup or
     * construction failures become RuntimeException.
     */
    public static <T> T newPrivateInstance(Class<T> clazz, ParcelReader reader) {
        try {
            Constructor<T> constructor = getParcelReaderConstructor(clazz);
            constructor.setAccessible(true);
            return constructor.newInstance(reader);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create instance: '" + clazz + "'", e);
        }
    }

    /**
     * Returns str if it's not null string, or "" otherwise
     */
    public static String nvl(String str) {
        return StringTools.nvl(str);
    }

    /**
     * Keeps only digits and '+'. For example, "+1 (555) 010-9999" becomes "+15550109999".
     */
    public static String preparePhoneNumberForCall(String phoneNumber) {
        return DISALLOWED_PHONE_SYMBOLS_PATTERN.matcher(phoneNumber).replaceAll("");
    }

    /**
     * The buffer starts at available() when that exceeds 8192 bytes, and at 8192 otherwise.
     * Reading continues in 8192-byte chunks until end of stream. The stream is not closed; that
     * stays with the caller.
     */
    public static byte[] readAllFromStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(is.available() > 8192 ? is.available() : 8192);
        byte[] buffer = new byte[8192];
        int readCount;
        while ((readCount = is.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, readCount);
        }
        out.flush();

        return out.toByteArray();
    }

    /**
     * The finally block closes the stream through closeSafe whether reading succeeds or throws.
     */
    public static byte[] readFromFile(File file) throws IOException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            return readAllFromStream(is);
        } finally {
            closeSafe(is);
        }
    }

    /**
     * Reads until expectedSize bytes arrive or the stream ends. A short stream returns a trimmed
     * copy: with expectedSize 10 and 6 bytes before end, the result has length 6. An immediately
     * empty stream returns a zero-length array.
     */
    public static byte[] readFromStream(InputStream is, int expectedSize) throws IOException {
        byte[] buffer = new byte[expectedSize];
        int offset = 0;
        while (offset < expectedSize) {
            int readCount = is.read(buffer, offset, expectedSize - offset);
            if (readCount == -1) {
                break;
            }

            offset += readCount;
        }

        if (offset < expectedSize) {
            byte[] newBuffer;
            if (offset <= 0) {
                newBuffer = new byte[]{};
            } else {
                newBuffer = new byte[offset];
                System.arraycopy(buffer, 0, newBuffer, 0, offset);
            }

            buffer = newBuffer;
        }

        return buffer;
    }

    public static void sleep(long millis) {
        try {
            // An interrupt is logged, so the method returns early with the thread's interrupted
            // status set again.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.d(TAG, "Sleep was interrupted.", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Truncates a string.
     * @return Truncated string, or null if str is null
     */
    public static String truncateString(String str, int maxLength, boolean addEllipsis) {
        // Length is counted in chars. The ellipsis is added after cutting, so ("abcdef", 4, true)
        // returns "abcd...", seven characters, and strings no longer than maxLength come back
        // unchanged.
        if (str == null) {
            return null;
        }

        if (str.length() > maxLength) {
            str = str.substring(0, maxLength);
            if (addEllipsis) {
                str += "...";
            }

        }
        return str;
    }

    /**
     * Anonymous classes have an empty simple name. For them the text after the last '.' of the
     * full name is used, such as "Foo$1" from "com.x.Foo$1".
     */
    public static String getDebugLogTag(Class clazz) {
        return !Tools.isEmpty(clazz.getSimpleName()) ? clazz.getSimpleName() :
                clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1);
    }

    /**
     * Falls back to the fully qualified name, not a shortened one, when the simple name is empty.
     */
    public static String getShortClassName(Class<?> clazz) {
        String simpleName = clazz.getSimpleName();
        if (!isEmpty(simpleName)) {
            return simpleName;
        }

        return clazz.getName();
    }
}
