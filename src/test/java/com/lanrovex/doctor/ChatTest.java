package com.lanrovex.doctor;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lanrovex.doctor.activity.LoginDoctorActivity;
import com.lanrovex.doctor.activity.WorkBenchActivity;
import com.lanrovex.doctor.host.Driver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    Driver d;

    @Before
    public void setUp() {
        Driver.server();
        d = new Driver();
        d.print = true;
    }

    void login() {
        d.start(new Intent(d.app, LoginDoctorActivity.class));
        d.type("et_input_num", "13800000001");
        d.type("et_input_pwd", "123456");
        d.click("btn_login");
        d.waitFor(WorkBenchActivity.class, 20000);
        d.idle(20);
    }

    @Test
    public void explore() {
        login();
        System.out.println("TEXTS " + d.texts());
        ListView lv = (ListView) d.view("lv_news");
        System.out.println("COUNT " + lv.getCount());
    }
}
