package com.normezo.mdmedical;

import static org.junit.Assert.assertEquals;

import com.normezo.mdmedical.ui.AgreementActivity;
import com.normezo.mdmedical.ui.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the stand-ins of stubs/host up and the app pointed at them, the
 * launcher activity from the manifest launched and its clock run, each screen reached printed with
 * its visible texts. On a first open the splash leads to the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @After
    public void tearDown() {
        TestHosts.stop();
    }

    @Test
    public void start() throws Exception {
        TestHosts.start();
        AppDriver app = new AppDriver(System.out);
        assertEquals(SplashActivity.class, app.launch().getClass());
        app.run(5000);
        assertEquals(AgreementActivity.class, app.current().getClass());
    }
}
