package com.peldatra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that run the app against the stand-in site (stubs/site/SiteServer.java, in
 * the default package, hence reflection): the site is started once and its content reset before
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

    @BeforeClass
    public static void startSite() throws Exception {
        Class.forName("SiteServer").getMethod("start").invoke(null);
    }

    @Before
    public void resetSite() throws Exception {
        Class.forName("SiteServer").getMethod("reset").invoke(null);
    }

    /** Runs the main looper, where the app's background requests post their results, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
