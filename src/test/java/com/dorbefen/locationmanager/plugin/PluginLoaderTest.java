/*
 * Robolectric tests of PluginLoader. enableEventPlugin stores an id in TSConfig only when it
 * equals PLUGIN_EVENT, but isPluginEnabled stays false without a verified key. startPlugins tries
 * every entry of a JSON map and logs each failure.
 */
package com.dorbefen.locationmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eventPluginIsSetButNotEnabledWithoutAVerifiedKey() {
        PluginLoader loader = PluginLoader.getInstance();
        TSConfig config = TSConfig.getInstance(context);

        // 0x40 is not PLUGIN_EVENT, so nothing is stored and the event still reads as TSConfig's
        // default of 0.
        loader.enableEventPlugin(context, 0x40);
        assertEquals(0, config.getPluginForEvent(Application.iH("")));

        loader.enableEventPlugin(context, PluginLoader.PLUGIN_EVENT);
        assertEquals(PluginLoader.PLUGIN_EVENT, config.getPluginForEvent(Application.iH("")));
        assertFalse(loader.isPluginEnabled(context));
    }

    @Test
    public void startPluginsTriesEachEntryAndLogsWhatFails() throws Exception {
        // Holds three entries: PLUGIN_EVENT itself, a string where a number is expected, and the
        // 0x40 id that was ignored above.
        JSONObject plugins = new JSONObject()
                .put("event", PluginLoader.PLUGIN_EVENT)
                .put("notANumber", "event")
                .put("unknown", 0x40);

        PluginLoader.getInstance().startPlugins(context, plugins);

        List<String> errors = ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.ERROR)
                .map(log -> log.msg)
                .collect(Collectors.toList());
        // Two errors are logged, and one names a ClassNotFoundException, so startPlugins reported
        // that failure and went on.
        assertEquals(2, errors.size());
        assertTrue(errors.stream().anyMatch(msg -> msg.contains("ClassNotFoundException")));
    }
}
