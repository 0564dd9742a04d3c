/* Part of the engine stand-in: the native callback of WebLink. */
package stubs.engine;

import com.calvotor.crankyfoodfriends.android.WebLink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebLink.class)
public class ShadowWebLink {
    @Implementation
    protected void native_callback_web_link(String param) {
        Engine.heard("native_callback_web_link", param);
    }
}
