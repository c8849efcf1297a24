package com.lanrovex.doctor;

import com.lanrovex.doctor.activity.GuideActivity;
import com.lanrovex.doctor.activity.LoginDoctorActivity;
import com.lanrovex.doctor.activity.WorkBenchActivity;
import com.lanrovex.doctor.host.Driver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Driver d;

    @Before
    public void setUp() {
        Driver.server();
        d = new Driver();
        d.print = true;
    }

    private void login() {
        d.launch();
        d.waitFor(GuideActivity.class, 20000);
        d.page("guide_pager", 2);
        d.click("btn_guide_start");
        d.waitFor(LoginDoctorActivity.class, 5000);
        d.type("et_input_num", "13800000001");
        d.type("et_input_pwd", "123456");
        d.click("btn_login");
        d.waitFor(WorkBenchActivity.class, 20000);
        d.idle(10);
        d.click("buttom_setting");
        d.idle(5);
    }

    @Test
    public void probe() {
        login();
        System.out.println(d.texts());
    }
}
