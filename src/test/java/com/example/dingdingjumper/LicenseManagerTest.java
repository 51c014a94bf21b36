/*
 * Drives getStatus and getRemainingMs through the trial, an expired trial, an activation, an
 * expired activation and a clock set back. It does so by editing the license preferences directly
 * under Robolectric.
 */
package com.example.dingdingjumper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    private static String at(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    @Test
    public void statusFollowsTrialLicenceAndClock() {
        long now = System.currentTimeMillis();
        assertEquals(0, LicenseManager.getStatus(context));
        context.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putLong("trial_start", now - 8 * DAY_MS).apply();
        assertEquals(2, LicenseManager.getStatus(context));

        LicenseManager.saveActivation(context, at(now + 30 * DAY_MS), 30, "CODE");
        assertEquals(1, LicenseManager.getStatus(context));
        // The remaining time is just under 30 days, so integer division gives 29 and the +1 makes
        // 30.
        assertEquals(30, LicenseManager.getRemainingMs(context) / DAY_MS + 1);
        LicenseManager.saveActivation(context, at(now - 1000), 30, "CODE");
        assertEquals(2, LicenseManager.getStatus(context));
        assertEquals(0, LicenseManager.getRemainingMs(context));

        // 时钟比见过的最晚时间早 10 分钟以上
        context.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putLong("last_seen", now + 11 * 60 * 1000).apply();
        assertEquals(3, LicenseManager.getStatus(context));
    }
}
