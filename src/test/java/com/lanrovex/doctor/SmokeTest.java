package com.lanrovex.doctor;

import com.lanrovex.doctor.activity.GuideActivity;
import com.lanrovex.doctor.activity.WelcomeActivity;
import com.lanrovex.doctor.host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void freshInstallShowsGuide() {
        Driver.server();
        Driver d = new Driver();
        assertTrue(d.launch() instanceof WelcomeActivity);
        d.waitFor(GuideActivity.class, 20000);
    }
}
