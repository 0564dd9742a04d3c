/*
 * Collects accelerometer and magnetic-field readings and, once each type has reported at least
 * once, turns every later reading into an orientation and a remapped rotation matrix, which it
 * hands to native code along with the handle given at construction. Start must run before Stop
 * because Start fetches the SensorManager that Stop uses. Each event overwrites only the stored
 * copy for its own sensor type, so every computation pairs the newest reading of each.
 */
package com.calvotor.crankyfoodfriends.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class MotionSensorAndroid implements SensorEventListener {
    private static final String TAG = "MotionSensorAndroid";
    
    /**
     * Rotation matrices are 4x4 arrays here; SensorManager accepts 9 or 16 elements and fills them
     * in matching layout.
     */
    private static final int MATRIX_SIZE = 16;
    private float[] m_inR = new float[MATRIX_SIZE];
    private float[] m_outR = new float[MATRIX_SIZE];
    private float[] m_orientationValues = new float[3];
    /**
     * Null until the first event of that type; nothing is computed or sent while either is null.
     */
    private float[] m_accelerometerValues = null;
    private float[] m_magneticFieldValues = null;
    private SensorManager m_sensorManager;
    private Context m_context;
    private int m_nativeHandle;
    
    private boolean m_bEnableAccelerometer = false; 
    private boolean m_bEnableMagneticField = false;
    
    public MotionSensorAndroid(int nativeMotionSensor, Context context) {
        m_nativeHandle = nativeMotionSensor;
        m_context = context;
    }
    
    public void Start() {
        // Sensor
        m_sensorManager = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);

        
        // All sensors are listed, so a device with two accelerometers registers this listener for
        // each.
        List<Sensor> sensors = m_sensorManager.getSensorList(Sensor.TYPE_ALL);

        for (Sensor sensor : sensors) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                m_sensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_UI);
                m_bEnableAccelerometer = true;
            }

            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                m_sensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_UI);
                
                m_bEnableMagneticField = true;
            }
        }   
    }
    

    
    /**
     * When Start found neither sensor type, the flags stay false and m_sensorManager is not
     * touched; a second call does nothing.
     */
    public void Stop() {
        if (m_bEnableAccelerometer || m_bEnableMagneticField) {
            m_sensorManager.unregisterListener(this);
            m_bEnableAccelerometer = false; 
            m_bEnableMagneticField = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // Cloned because the platform may reuse the event's values array for later events.
            m_accelerometerValues = event.values.clone();
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            m_magneticFieldValues = event.values.clone();
            break;
        default:
            break;            
        }
        
        if (m_accelerometerValues != null && m_magneticFieldValues != null) {
            SensorManager.getRotationMatrix(m_inR, null, m_accelerometerValues, m_magneticFieldValues);
            // AXIS_X, AXIS_Z makes the device Z axis the new Y axis, the usual remap for an
            // upright device; only m_outR receives it.
            SensorManager.remapCoordinateSystem(m_inR, SensorManager.AXIS_X, SensorManager.AXIS_Z, m_outR);            
            SensorManager.getOrientation(m_inR, m_orientationValues);

            native_callback_updateAttitude(m_nativeHandle, m_orientationValues);
            
            native_callback_updateAttitudeMatrix(m_nativeHandle, m_outR);

        }
   }    

    private native void native_callback_updateAttitude(int nativeHandle, float[] future);

    private native void native_callback_updateAttitudeMatrix(int nativeHandle, float[] future);
}
