/*
 * Decides whether an optional plugin may run and starts plugins by reflection. isPluginEnabled
 * reads the plugin number stored in TSConfig, maps it to a class name and passes that to
 * verifySignature, which hashes the plugin name with the app's package name and compares the
 * result to a licence string from manifest meta-data. If that check fails on a debuggable build,
 * the plugin is still treated as enabled. The singleton caches both a true readiness result and
 * the debuggable flag, so later calls skip the package manager and hashing.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple container which knows how to verify a cryptographic signature of license key,
 * based upon an embedded string and the android package name.
 */
public class PluginLoader {
    public static final int PLUGIN_EVENT        = 0x01;

    private static final String licenseSaltStart         = Application.iH("");

    /**
     * Map of integers (plugins) to their respective class names.
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<Integer, String>();
    static {
        // Only PLUGIN_EVENT is registered, so startPlugins finds a class name for the value 1 and
        // gets null for any other number.
        pluginClassNames.put(PLUGIN_EVENT, Application.iH(""));
    }

    private static PluginLoader instance = null;
    private static final String licenseSaltMiddle       = Application.iH("");

    /**
     * Once true, this short-circuits isPluginEnabled; a false result is not cached, so each call
     * repeats the check.
     */
    private Boolean pluginReady = false;
    /**
     * Null means not yet computed; after the first isDebuggable call it holds that result for the
     * life of the singleton.
     */
    private Boolean debuggable = null;

    private static final String licenseSaltEnd       = Application.iH("");

    /**
     * Fast path without locking; creation goes through the synchronized createInstance, which
     * checks again before constructing.
     */
    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Log error to TSLogger
     */
    private void logError(String plugin, String msg) {
        TSLog.logger.error(TSLog.error(plugin + Application.iH("") + msg));
    }

    /**
     * Hashes the given plugin key together with the package name of the application and
     * compares the hex digest to the licence key in the Android Manifest meta-data.
     */
    private boolean verifySignature(Context context, String plugin) {
        String packageName = context.getPackageName();
        boolean result = false;

        // The manifest meta-data key is the plugin string itself, so each plugin needs its own
        // licence entry.
        String key = readMetaData(context, plugin);
        if (key == null) {
            logError(Application.iH("") + plugin, Application.iH("") + plugin + Application.iH(""));
            return result;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(Application.iH(""));
        } catch (Exception e) {
            logError(Application.iH("") + plugin, packageName);
            return result;
        }

        String value;
        try {
            // The hashed input joins the plugin string and package name with fixed strings, so the
            // same licence fails under another package name.
            value = plugin + Application.iH("") + packageName + Application.iH("") + Application.iH("");
            byte[] digestBytes = digest.digest(value.getBytes(Application.iH("")));
            // Two characters per digest byte, so a 32-byte digest gives a width of 64 for the
            // formatted number.
            int length = digestBytes.length*2;
            String computed = String.format(Application.iH("") + length + Application.iH(""),
                    new BigInteger(1, digestBytes));
            // The comparison ignores case, so an upper- or lower-case licence string matches the
            // same digest.
            if (computed.equalsIgnoreCase(key)) {
                result = true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.iH("")));
        }
        // Every failing path after the key lookup, including a thrown exception, logs against the
        // package name before returning false.
        if (result == false) {
            logError(Application.iH("") + plugin, packageName);
        }
        return result;
    }

    private static synchronized PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /**
     * Returns null when the package is not found, the app has no meta-data bundle, or the key is
     * missing or not a string.
     */
    private String readMetaData(Context context, String key) {
        String result = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA );
            if (applicationInfo.metaData != null) {
                result = applicationInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            result = null;
        }
        return result;
    }

    // Reads the flag mask from an ApplicationInfo field by reflection and tests it against the app's flags.
    private boolean isDebuggable(Context context) {
        if (debuggable != null) {
            return debuggable;
        }
        String packageName = context.getPackageName();
        boolean state = false;

        try {
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.iH(""));
                // The mask comes from a named ApplicationInfo field read by reflection and is
                // ANDed with the app's flags; any set bit counts as debuggable.
                if ((context.getPackageManager().getApplicationInfo( packageName, 0 ).flags & field.getInt(field)) != 0 ) {
                    state = true;
                } else {
                    state = false;
                }
            } catch(NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch(IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch(PackageManager.NameNotFoundException e) {
            state = false;
        }

        debuggable = state;

        return state;
    }

    /**
     * Expects a public method taking a Context that returns the plugin object, and a public
     * no-argument method that starts it. Every failure, including a null class name, is logged and
     * swallowed, so callers never see an exception.
     */
    private void startPlugin(Context context, String className) {
        try {
            Class<?> pluginClass = Class.forName(className);
            Method getInstance = pluginClass.getMethod(Application.iH(""), Context.class);
            Method start       = pluginClass.getMethod(Application.iH(""));
            Object plugin      = getInstance.invoke(pluginClass, context);
            start.invoke(plugin);
        } catch(ClassNotFoundException e) {
            Log.e(Application.iH(""), e.toString());
        } catch(NoSuchMethodException e) {
            Log.e(Application.iH(""), e.toString());
        } catch(IllegalAccessException e) {
            Log.e(Application.iH(""), e.toString());
        } catch(InvocationTargetException e) {
            Log.e(Application.iH(""), e.toString());
        } catch(Exception e) {
            Log.e(Application.iH(""), e.toString());
        }
    }

    public void enableEventPlugin(Context context, int plugin) {
        switch(plugin) {
            case PLUGIN_EVENT:
                // Stores the plugin choice first so the following isPluginEnabled call reads it
                // back and verifies it; its result is discarded here.
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT, Application.iH(""));
                isPluginEnabled(context);
                break;
        }
    }

    public void startPlugins(Context context, JSONObject plugins) {
        Iterator<String> plugIt = plugins.keys();
        while (plugIt.hasNext()) {
            String name = plugIt.next();
            try {
                // A value that is not an integer throws JSONException, which is logged, and the
                // loop continues with the next key.
                Integer plugin = plugins.getInt(name);

                String className = pluginClassNames.get(plugin);
                startPlugin(context, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPluginEnabled(Context context) {
        if (pluginReady) {
            return pluginReady;
        }
        String className;

        int plugin = TSConfig.getInstance(context).getPluginForEvent(Application.iH(""));
        // Zero or a negative value means no plugin is configured, so only the debuggable fallback
        // can enable it.
        if (plugin > 0) {
            className = null;
            switch(plugin) {
                case PLUGIN_EVENT:
                    className = Application.iH("");
                    break;
            }
            if (className != null) {
                pluginReady = verifySignature(context, className);
            }
        }
        if (pluginReady == false) {
            // Signature failure is overridden on a debuggable build, for example when running
            // without a licence key.
            if (isDebuggable(context) == true) {
                pluginReady = true;
            }
        }

        return pluginReady;
    }
}
