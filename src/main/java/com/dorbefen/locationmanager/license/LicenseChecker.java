/*
 * Decides whether the host app is licensed by reading a key from its manifest meta-data and
 * comparing it with a digest built from the package name and a platform label, which is chosen by
 * probing which classes can be loaded. isLicensed drives the flow and calls validateKey, caching
 * the outcome in the static flags checkDone, valid and keyFound, which readKey and markChecked
 * also write. A failed check is retried on the next call in non-debuggable builds, while
 * debuggable builds report licensed whatever the key. Failures are logged and an ErrorNotifier is
 * posted to the main thread.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Validates the license key declared in the application's meta-data against the package name.
 */
public class LicenseChecker {
    private static final String STR_A = Application.decode("");
    private static final String STR_B = Application.decode("");
    private static final String STR_C = Application.decode("");
    private static final String STR_D = Application.decode("");
    private static final String STR_E = Application.decode("");
    private static final String STR_F = Application.decode("");
    private static final String STR_G = Application.decode("");
    private static final String STR_H = Application.decode("");
    private static final String STR_I = Application.decode("");
    private static final String STR_J = Application.decode("");
    private static final String STR_K = Application.decode("");
    private static final String STR_L = Application.decode("");
    private static final String STR_M = Application.decode("");
    private static final String STR_N = Application.decode("");
    private static final String STR_O = Application.decode("");
    private static final String STR_Q = Application.decode("");
    private static final String STR_R = Application.decode("");
    private static final String STR_S = Application.decode("");
    private static final String STR_T = Application.decode("");

    /**
     * Created lazily by mainHandler() and bound to the main looper, so posted notifiers run on the
     * UI thread.
     */
    private static Handler mainHandler;
    /**
     * Seven package-name final components; when the package ends in one of these, validateKey also
     * accepts a key that matches the name with that component removed.
     */
    private static final List<String> KNOWN_SUFFIXES = Arrays.asList(Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""), Application.decode(""));
    /**
     * Set by markChecked before the key is compared, and cleared again on failure in
     * non-debuggable builds so the next isLicensed call validates afresh.
     */
    private static boolean checkDone     = false;
    /**
     * Set only by readKey when a non-null key is found, and never reset.
     */
    private static boolean keyFound      = false;
    private static boolean valid         = false;

    public static Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }


    /**
     * Puts the delimiter only between items, so a single item comes back unchanged and an empty
     * list gives an empty string. validateKey uses it to rebuild a package name after dropping its
     * last component.
     */
    private static String join(List<String> items, String delimiter) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (first) {
                first = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(item);
        }

        return sb.toString();
    }

    /**
     * Runs the check for its side effects, the log entry and the posted notice on failure, and
     * discards the result.
     */
    public static void check(Context context) {
        isLicensed(context);
    }

    /**
     * Concatenates platform, id and fixed parts, digests the bytes and formats them through
     * BigInteger with signum 1 so the value is read as unsigned. The format width is the digest
     * length doubled, so 32 bytes gives 64. A null digest counts as no match, and the comparison
     * ignores case.
     */
    private static boolean matchesDigest(String id, String platform, String key) {
        byte[] digestResult = digest(platform + Application.decode("") + id + Application.decode("") + Application.decode(""));
        if (digestResult != null) {
            String digest = String.format(Application.decode("") + (digestResult.length * 2) + Application.decode(""), new BigInteger(1, digestResult));
            return digest.equalsIgnoreCase(key);
        }
        return false;
    }

    private static boolean probeFirst() {
        return classExists(Application.decode("")) || classExists(Application.decode(""));
    }

    private static boolean validateKey(Context context) {
        String platformName;
        // Probes run in the order first, third, second, fourth, the same order platformName()
        // uses. The first probe that matches picks the label, and the final branch is the
        // fallback.
        if (probeFirst()) {
            platformName = Application.decode("");
        } else if (probeThird()) {
            platformName = Application.decode("");
        } else if (probeSecond()) {
            platformName = Application.decode("");
        } else if (probeFourth()) {
            platformName = Application.decode("");
        } else {
            platformName = Application.decode("");
        }

        String packageName = context.getPackageName();
        String key = readKey(context);

        boolean isDebuggable = isDebuggable(context);
        // markChecked runs before the key test, so in a debuggable build a failed result stays
        // cached and is not revalidated.
        markChecked();

        if (key == null) {
            logAndNotify(context, Application.decode(""), Application.decode(""));
            // Clearing checkDone lets a non-debuggable build retry on the next isLicensed call.
            if (!isDebuggable) checkDone = false;
            return false;
        }

        try {
            // The full package name is tried first.
            if (matchesDigest(packageName, platformName, key)) {
                return true;
            }
            // split takes a regular expression. Example: for components a, b and x where x is in
            // KNOWN_SUFFIXES, a key matching a and b rejoined is also accepted, because copyOf
            // drops only the last element.
            String[] components = packageName.split(Application.decode(""));
            String lastComponent = components[components.length - 1];
            if (KNOWN_SUFFIXES.contains(lastComponent) && matchesDigest(join(Arrays.asList(Arrays.copyOf(components, components.length - 1)), Application.decode("")), platformName, key)) {
                return true;
            }
        } catch (Exception exception) {
            // Any exception during matching is logged and falls through to the failure path below.
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + exception.getMessage()));
        }

        // Reached when neither form of the package name matched; the rejected key is included in
        // the message.
        logAndNotify(context, Application.decode(""), Application.decode("") + key);
        if (!isDebuggable) checkDone = false;

        return false;
    }

    private static boolean probeThird() {
        return classExists(Application.decode("")) || classExists(Application.decode(""));
    }

    private static boolean probeSecond() {
        return classExists(Application.decode("")) || classExists(Application.decode(""));
    }

    private static boolean probeFourth() {
        return classExists(Application.decode(""));
    }

    public static boolean isLicensed(Context context) {
        // validateKey runs only while checkDone is false, so once a success is cached, later calls
        // skip it.
        if (!checkDone) {
            valid = validateKey(context);
        }
        // Debuggable builds always pass.
        return isDebuggable(context) || (checkDone && valid && keyFound);
    }

    private static void markChecked() {
        checkDone = true;
    }


    /**
     * Looks up a class by name at runtime, obtains an instance through its static method taking a
     * String, and calls a method taking byte[] on that instance. The input is encoded with a named
     * charset. Any failure is logged and yields null, which matchesDigest treats as no match.
     */
    private static byte[] digest(String base) {
        try {
            Class<?> KeyGenerator = Class.forName(Application.decode(""));
            Class<?>[] genParams = {String.class};
            Method getInstance = KeyGenerator.getMethod(Application.decode(""), genParams);

            Class<?>[] digestParams = {byte[].class};
            Method digest = KeyGenerator.getMethod(Application.decode(""), digestParams);

            Object keyGen = getInstance.invoke(KeyGenerator, Application.decode(""));

            byte[] bytes = base.getBytes(Application.decode(""));

            byte[] digestResult = (byte[]) digest.invoke(keyGen, bytes);

            return digestResult;
        } catch(ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch(NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch(IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch(InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch(Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Class.forName also initializes the class when it is found, and only ClassNotFoundException
     * is turned into false.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the license key from the application's meta-data.
     *
     * @return the key, or null if none is declared
     */
    private static String readKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            if (metaData != null) {
                // The first of the two meta-data names that is present wins. If its value is not a
                // String, getString gives null and the second name is not consulted.
                String key = (metaData.containsKey(Application.decode("")))
                        ? metaData.getString(Application.decode(""))
                        : (metaData.containsKey(Application.decode("")))
                                ? metaData.getString(Application.decode(""))
                                : null;

                if (key != null) {
                    keyFound = true;
                    return key;
                }
            }
        } catch(PackageManager.NameNotFoundException e) {
            logAndNotify(context, Application.decode(""), e.getMessage());
        }
        return null;
    }


    /**
     * Debug mode
     */
    private static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);
            try {
                // Reads a static int constant from ApplicationInfo by name; for a static field,
                // getInt ignores the object passed in.
                Field f = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                f.getInt(f);
                // True when the app's flags share any bit with that constant.
                debuggable = (0 != (appinfo.flags &  f.getInt(f)));
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Any lookup failure leaves the result false.
        return debuggable;
    }

    /**
     * Builds a boxed log entry whose header carries the package name, adding an extra row in
     * debuggable builds. It then posts an ErrorNotifier to the main handler so the notice runs on
     * the UI thread whatever thread called.
     */
    private static void logAndNotify(Context context, String title, String message) {
        StringBuffer sb = new StringBuffer();
        String pkg = context.getPackageName();
        sb.append(TSLog.header(title+ Application.decode("")+pkg));
        sb.append(TSLog.boxRow(message));
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());
        mainHandler().post(new ErrorNotifier(context, title, message));
    }

    /**
     * Repeats validateKey's probe order, so the label returned here is the one that went into the
     * digest.
     */
    public static String platformName() {
        if (probeFirst()) {
            return Application.decode("");
        } else if (probeThird()) {
            return Application.decode("");
        } else if (probeSecond()) {
            return Application.decode("");
        } else if (probeFourth()){
            return Application.decode("");
        }
        return Application.decode("");
    }
}
