/* Part of the engine stand-in: the native callbacks of MotionSensorAndroid. */
package stubs.engine;

import com.calvotor.crankyfoodfriends.android.MotionSensorAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MotionSensorAndroid.class)
public class ShadowMotionSensorAndroid {
    /**
     * Unlike the real native methods, readings only get recorded here.
     */
    @Implementation
    protected void native_callback_updateAttitude(int nativeHandle, float[] values) {
        Engine.heard("native_callback_updateAttitude", nativeHandle, values);
    }

    @Implementation
    protected void native_callback_updateAttitudeMatrix(int nativeHandle, float[] values) {
        Engine.heard("native_callback_updateAttitudeMatrix", nativeHandle, values);
    }
}
