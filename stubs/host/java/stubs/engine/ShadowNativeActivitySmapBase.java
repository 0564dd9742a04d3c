/* Part of the engine stand-in: the native methods of NativeActivitySmapBase. */
package stubs.engine;

import com.calvotor.crankyfoodfriends.android.NativeActivitySmapBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NativeActivitySmapBase.class)
public class ShadowNativeActivitySmapBase extends ShadowNativeActivity {
    @Implementation
    protected void gameSoftOpenedNative() {
        Engine.heard("gameSoftOpenedNative");
    }

    @Implementation
    protected int getDeploymentNative() {
        Engine.heard("getDeploymentNative");
        return Engine.deployment();
    }

    /** Each test starts with an engine that has heard nothing. */
    @Resetter
    public static void reset() {
        Engine.clear();
    }
}
