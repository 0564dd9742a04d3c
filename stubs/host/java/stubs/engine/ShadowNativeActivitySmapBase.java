/* Part of the engine stand-in: the native methods of NativeActivitySmapBase. */
package stubs.engine;

import com.calvotor.crankyfoodfriends.android.NativeActivitySmapBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeActivitySmapBase.class)
public class ShadowNativeActivitySmapBase extends ShadowNativeActivity {
    @Implementation
    protected void gameSoftOpenedNative() {
        Engine.heard("gameSoftOpenedNative");
    }

    /**
     * Not asked of the engine: answered from a system property.
     */
    @Implementation
    protected int getDeploymentNative() {
        Engine.heard("getDeploymentNative");
        return Engine.deployment();
    }
}
