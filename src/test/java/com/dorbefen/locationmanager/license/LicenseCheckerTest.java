/*
 * Robolectric tests of LicenseChecker. With no key the app is refused, and every refusal logs a
 * boxed error and queues a Toast. A key stored in the app's meta-data is refused and echoed in the
 * log. platformName is checked against decode's result.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.tslocationmanager.Application;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keeps only ERROR-level lines that start with the box's top corner, the shape TSLog.header
     * builds, so the count tracks refusals and not other errors.
     */
    private List<String> boxedErrors() {
        return ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.ERROR && log.msg.startsWith("╔"))
                .map(log -> log.msg)
                .collect(Collectors.toList());
    }

    @Test
    public void appWithoutKeyIsRefusedAndToldAtEveryCheck() {
        assertFalse(LicenseChecker.isLicensed(context));
        assertTrue(boxedErrors().get(0).contains(context.getPackageName()));
        // The Toast is posted rather than shown at once, so the main looper must run before it can
        // be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());

        // Not debuggable: the next check checks again and notifies again.
        LicenseChecker.check(context);
        shadowOf(Looper.getMainLooper()).idle();
        // Counts add up across the test: one refusal from isLicensed plus one from check gives 2.
        assertEquals(2, boxedErrors().size());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void keyUnderTheNameThatIsReadIsRefusedAndLogged() {
        Bundle metaData = new Bundle();
        metaData.putString(Application.decode(""), "0123456789abcdef");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        assertFalse(LicenseChecker.isLicensed(context));
        assertTrue(boxedErrors().get(0).contains("0123456789abcdef"));
    }

    @Test
    public void platformNameFallsBackWhenNoFrameworkIsFound() {
        assertEquals(Application.decode(""), LicenseChecker.platformName());
    }
}
