/* Part of the engine stand-in: the native callbacks of PushNotificationanager. */
package stubs.engine;

import com.calvotor.crankyfoodfriends.android.PushNotificationanager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationanager.class)
public class ShadowPushNotificationanager {
    /**
     * Unlike the real native methods, these only record the call.
     */
    @Implementation
    protected static void callback_EnableRegistrationID(String registerId) {
        Engine.heard("callback_EnableRegistrationID", registerId);
    }

    @Implementation
    protected static void callback_ExceptionRegistrationID() {
        Engine.heard("callback_ExceptionRegistrationID");
    }
}
