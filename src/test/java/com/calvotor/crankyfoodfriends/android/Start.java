package com.calvotor.crankyfoodfriends.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.billing.BillingStandIn;
import stubs.engine.Engine;
import stubs.server.LoopbackServer;

/**
 * The start: runs NativeActivitySmap under Robolectric with the engine stand-in, doing Android's part
 * and no more. Run it with `mvn -q test -Dtest=Start`; a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Hands the billing stand-in to Robolectric for the billing intent, and points twitter4j and the
     * JVM's HTTP proxy at the loopback stand-in.
     */
    public static BillingStandIn host() throws Exception {
        LoopbackServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Each test stands for a new process: VolumeManager, a static singleton, forgets the headset
        // receiver that an earlier test's activity left registered.
        VolumeManager.getInstance().stopHeadsetReceiver(new ContextWrapper(app) {
            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {}
        });
        BillingStandIn billing = new BillingStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    /** Runs the main looper, where background work reports, until done says so; fails after 10 s. */
    public static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; the engine heard " + Engine.calls());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        host();
        Robolectric.buildActivity(NativeActivitySmap.class).create().start().resume().pause().stop().destroy();
        System.out.println("The engine heard " + Engine.calls().size() + " calls: " + Engine.calls());
    }
}
