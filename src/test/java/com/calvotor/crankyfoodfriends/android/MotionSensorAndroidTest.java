/*
 * Checks that MotionSensorAndroid listens to the accelerometer and the magnetic sensor only
 * between Start and Stop. It turns one reading from each sensor into attitude angles and a 4x4
 * rotation matrix for the engine, each tagged with the id given at construction.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class MotionSensorAndroidTest {
    @Test
    public void attitudeReachesTheEngineWhileStarted() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sm.addSensor(acc);
        sm.addSensor(mag);
        MotionSensorAndroid motion = new MotionSensorAndroid(41, app);
        // A Stop before any Start must not keep a later Start from registering on both sensors.
        motion.Stop();
        motion.Start();
        assertTrue(sm.hasListener(motion, acc) && sm.hasListener(motion, mag));

        // An accelerometer reading alone yields nothing; the engine hears no call until a magnetic
        // reading arrives as well.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0, 0, 9.8f}).build(), acc);
        assertTrue(Engine.calls().isEmpty());
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] {0, 20, -40}).build(), mag);
        // Lying flat, facing north: no angles; the remapped matrix keeps the X axis.
        Object[] angles = Engine.calls("native_callback_updateAttitude").get(0).args;
        Object[] matrix = Engine.calls("native_callback_updateAttitudeMatrix").get(0).args;
        // Both callbacks carry first the id 41 that was passed to the constructor, and the matrix
        // has 16 floats, a 4x4 layout.
        assertEquals(41, angles[0]);
        assertArrayEquals(new float[3], (float[]) angles[1], 1e-5f);
        assertEquals(41, matrix[0]);
        assertEquals(16, ((float[]) matrix[1]).length);
        assertEquals(1, ((float[]) matrix[1])[0], 1e-5f);

        motion.Stop();
        // Stop unregisters from both sensors, so no listener for motion remains.
        assertFalse(sm.hasListener(motion));
    }
}
