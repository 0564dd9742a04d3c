/*
 * Robolectric tests for the device helpers on NativeActivitySmap and its base class, and for the
 * storage, logging, link, orientation and volume utilities around them. Each test sets the state
 * of a shadowed system service: telephony, secure settings, Wi-Fi, StatFs, sensors, audio or
 * broadcasts. It then reads the app's answer back through the public helpers. ShadowAudioProperty
 * supplies the output-frames-per-buffer property, which is otherwise left unset, so the audio
 * buffer size can be checked.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    /** Answers the audio property that Robolectric leaves unset. */
    @Implements(AudioManager.class)
    public static class ShadowAudioProperty extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            // Only the frames-per-buffer key gets a value, the string "256", which the activity
            // reports back as the int 256.
            return AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key) ? "256" : null;
        }
    }

    private ContextWrapper app;

    @Before
    public void setUp() throws Exception {
        Start.host();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    @Config(shadows = ShadowAudioProperty.class)
    public void deviceHelpers() {
        NativeActivitySmap a = Robolectric.buildActivity(NativeActivitySmap.class).create().get();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // With no device or subscriber id set, both helpers return the empty string, not null.
        assertEquals("", NativeActivitySmapBase.GetDevicveId());
        assertEquals("", a.GetIMSI());
        shadowOf(tm).setDeviceId("35");
        shadowOf(tm).setSubscriberId("440");
        assertEquals("35", NativeActivitySmapBase.GetDevicveId());
        assertEquals("440", a.GetIMSI());
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "ab");
        // Once ANDROID_ID is set it wins over the telephony device id "35".
        assertEquals("ab", NativeActivitySmapBase.GetDevicveId());

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals("+0900", NativeActivitySmapBase.GetTimezone());
        TimeZone.setDefault(zone);

        shadowOf(app.getSystemService(WifiManager.class).getConnectionInfo()).setMacAddress("00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", a.GetMacAddress());
        assertEquals(256, a.GetNativeAudioBufferSize());
        String font = "asset/ttf/BerlinSansDemi.ttf";
        // The second call returns the same instance, so typefaces are cached by path.
        assertSame(NativeActivitySmapBase.getTypeface(a, font), NativeActivitySmapBase.getTypeface(a, font));
    }

    @Test
    public void storage() {
        File dir = app.getFilesDir();
        // The directory is given 100 blocks in total, with 10 free and 10 available.
        ShadowStatFs.registerStats(dir, 100, 10, 10);
        int free = 10 * ShadowStatFs.BLOCK_SIZE;
        // With 10 free blocks, asking for one byte less than their size passes and asking for
        // exactly their size fails, so the free space must be strictly greater than the request. A
        // missing directory fails even for 0.
        assertTrue(Strage.IsFreeSpace(dir.getPath(), free - 1));
        assertFalse(Strage.IsFreeSpace(dir.getPath(), free));
        assertFalse(Strage.IsFreeSpace("/no/such/dir", 0));

        // The last path element is taken as a file name, so only a/b must exist as directories
        // afterwards.
        assertTrue(CreateDirectory.create(dir + "/a/b/file"));
        assertTrue(new File(dir, "a/b").isDirectory());
    }

    @Test
    public void logging() {
        // The line number is read on the same line as the log calls, since their tag is the
        // calling file and line, e.g. "DeviceHelpersTest.java(366)". A null message and an
        // exception with no message both log "no message".
        int line = new Throwable().getStackTrace()[0].getLineNumber(); AndroidLog.Debug("d"); AndroidLog.Warning(null); AndroidLog.Error("e"); AndroidLog.Exception(new Exception());
        // With the mode false LOGD prints nothing. With it true, a format that does not fit its
        // argument ("%d" with a string) still logs, under tag "smap" with an empty message.
        NativeActivitySmapBase.SetModeBoolean(false);
        CommonUtilities.LOGD("smap", "hidden");
        NativeActivitySmapBase.SetModeBoolean(true);
        CommonUtilities.LOGD("smap", "%d", "x");
        NativeActivitySmapBase.SetModeBoolean(false);

        List<String> seen = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogs()) {
            // Only this test's own tags are kept; type, tag and message are joined so the whole
            // sequence is compared in one assertion.
            if (i.tag.matches("smap|DeviceHelpersTest.*")) seen.add(i.type + i.tag + i.msg);
        }
        String tag = "DeviceHelpersTest.java(" + line + ")";
        assertEquals(List.of(Log.DEBUG + tag + "d", Log.WARN + tag + "no message", Log.ERROR + tag + "e",
                Log.ERROR + tag + "no message", Log.DEBUG + "smap"), seen);
    }

    @Test
    public void links() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("crankyfood://open?x=1"));
        ActivityController<NativeActivitySmap> c = Robolectric.buildActivity(NativeActivitySmap.class, view).create();
        // The deep link is the data string of the VIEW intent that started the activity.
        assertEquals("crankyfood://open?x=1", c.get().GetAtomUri());
        // A MAIN intent with a mid extra clears the link and sets the MID. A later VIEW intent
        // restores the link but leaves the MID unchanged, and ClearMID resets it to "".
        c.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("mid", "m7"));
        assertNull(c.get().GetAtomUri());
        assertEquals("m7", Pnote.GetMID());
        c.newIntent(view);
        assertEquals("crankyfood://open?x=1", c.get().GetAtomUri());
        assertEquals("m7", Pnote.GetMID());
        c.get().ResetAtomUri();
        Pnote.ClearMID();
        assertNull(c.get().GetAtomUri());
        assertEquals("", Pnote.GetMID());
    }

    @Test
    public void orientationFollowsTheAccelerometer() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        ActivityController<NativeActivitySmap> c = Robolectric.buildActivity(NativeActivitySmap.class).create().start();
        NativeActivitySmap a = c.get();
        // Starting the activity registers it as accelerometer listener; stopping it removes every
        // listener it holds.
        assertTrue(shadowOf(sm).hasListener(a, acc));
        int up = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, down = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        // x, y, orientation asked; the display turns 90 degrees before step 3.
        float[][] steps = {{0, 9, up}, {0, -9, down}, {0, 5, down}, {9, 0, down}, {-9, 0, up}};
        for (int i = 0; i < steps.length; i++) {
            if (i == 3) shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, steps[i]).build(), acc);
            assertEquals("step " + i, (int) steps[i][2], a.getRequestedOrientation());
        }
        c.stop();
        assertFalse(shadowOf(sm).hasListener(a));
    }

    @Test
    public void volumeAndHeadset() {
        AudioManager am = app.getSystemService(AudioManager.class);
        shadowOf(am).setIsMusicActive(true);
        NativeActivitySmap a = Robolectric.buildActivity(NativeActivitySmap.class).setup().get();
        VolumeManager v = VolumeManager.getInstance();
        assertTrue(a.IsPlayingOtherAudio());
        // 17 is clamped to the stream maximum. -1 is clamped to 0, so up, up, down then gives 1;
        // without the clamp it would be 0.
        v.setVolume(17);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), v.getVolume());
        v.setVolume(-1);
        v.incVolume();
        v.incVolume();
        v.decVolume();
        assertEquals(1, v.getVolume());

        assertTrue(a.isSound());
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Both vibrate and silent ringer modes count as manner mode.
        assertTrue(v.isMannerMode());
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(v.isMannerMode());
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Broadcasts are delivered on the main looper, so it is idled before isSound is read.
        // Headset state 0 turns sound off and state 1 turns it back on.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isSound());
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isSound());
    }
}
