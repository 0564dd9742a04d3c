/* Part of the engine stand-in: the native callbacks of UIAddressBook. */
package stubs.engine;

import com.calvotor.crankyfoodfriends.android.UIAddressBook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UIAddressBook.class)
public class ShadowUIAddressBook {
    /**
     * Unlike the real native methods, these only record calls.
     */
    @Implementation
    protected void callback_onCancel(int nativeHandle) {
        Engine.heard("callback_onCancel", nativeHandle);
    }

    @Implementation
    protected void callback_onClick(int nativeHandle, String address) {
        Engine.heard("callback_onClick", nativeHandle, address);
    }
}
