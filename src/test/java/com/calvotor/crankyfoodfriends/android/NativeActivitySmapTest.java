package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class NativeActivitySmapTest {
    @Before
    public void setUp() throws Exception {
        Start.host();
    }

    @Test
    public void wholeLifecycleOpensTheGameInTheEngine() {
        ActivityController<NativeActivitySmap> game = Robolectric.buildActivity(NativeActivitySmap.class).create().start().resume();
        assertFalse(game.get().isFinishing());
        // Exactly one open call follows create, start and resume, and Deployment stays UNSET when
        // nothing has set it.
        assertEquals(1, Engine.calls("gameSoftOpenedNative").size());
        assertEquals(NativeActivitySmapBase.Deployment.UNSET, game.get().getDeployment());
        game.pause().stop().destroy();
        assertTrue(game.get().isDestroyed());
    }

    @Test
    public void emulatorPackageFinishesTheActivity() {
        PackageInfo emulator = new PackageInfo();
        emulator.packageName = "com.bluestacks.home";
        emulator.applicationInfo = new ApplicationInfo();
        emulator.applicationInfo.packageName = emulator.packageName;
        // Installing the package into the shadow package manager makes it visible to the
        // activity's package lookups.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(emulator);

        // Only create is run, so the finish must already happen there.
        assertTrue(Robolectric.buildActivity(NativeActivitySmap.class).create().get().isFinishing());
    }
}
