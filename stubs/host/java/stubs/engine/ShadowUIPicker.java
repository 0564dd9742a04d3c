/* Part of the engine stand-in: the native callback of UIPicker. */
package stubs.engine;

import com.calvotor.crankyfoodfriends.android.UIPicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UIPicker.class)
public class ShadowUIPicker {
    @Implementation
    protected void picker_callback_onDissmiss(int nativeHandle, int index) {
        Engine.heard("picker_callback_onDissmiss", nativeHandle, index);
    }
}
