/* Part of the engine stand-in: the native callback of UITextView. */
package stubs.engine;

import com.calvotor.crankyfoodfriends.android.UITextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UITextView.class)
public class ShadowUITextView {
    @Implementation
    protected void textview_callback_onTextChanged(int nativeHandle, String origText, String convText) {
        Engine.heard("textview_callback_onTextChanged", nativeHandle, origText, convText);
    }
}
