package com.mibetro.jobs;

import com.mibetro.host.AppHost;
import com.mibetro.ui.LoginActivity;
import com.mibetro.ui.mywork.MyWorkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @Test
    public void logsInAndReachesMyWork() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(String.valueOf(host.current()), host.current() instanceof LoginActivity);
        host.type("fieldUsername", "tech1");
        host.type("fieldPassword", "tech1pass");
        host.type("fieldCompany", "demo");
        host.tap("fieldSubmit");
        assertTrue(String.valueOf(host.current()), host.current() instanceof MyWorkActivity);
    }
}
