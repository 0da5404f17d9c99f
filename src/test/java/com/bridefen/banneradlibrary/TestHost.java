/*
 * Helpers the tests share: they clear the library's singletons by reflection between tests, switch
 * Robolectric's default network on or off, and poll a condition until a deadline.
 */
package com.bridefen.banneradlibrary;

import android.content.Context;
import android.net.ConnectivityManager;

import com.bridefen.banneradlibrary.db.AdvertiseDatabase;
import com.bridefen.banneradlibrary.download.RichMediaDownloader;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh library for each test's application, the network, and a bounded wait. */
public class TestHost {

    /** The database and the downloader are singletons that would outlive the test's application. */
    public static void resetSingletons() throws Exception {
        for (Class<?> singleton : new Class<?>[]{AdvertiseDatabase.class, RichMediaDownloader.class}) {
            // Each class needs a static field named exactly "instance", and a rename makes every
            // test fail here with NoSuchFieldException.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // A static field ignores the target object, so null is passed both as the target and
            // as the new value.
            instance.set(null, null);
        }
    }

    /** Offline, the connectivity service lists no network at all. */
    public static void setOnline(Context context, boolean online) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(online);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is polled every 50 ms on the test thread, and the assertion fails the test
        // once 20 s pass without it holding.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
