/* Part of the engine stand-in: the native callbacks of HttpTask (and PnoteHttpTask). */
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(className = "com.calvotor.crankyfoodfriends.android.HttpTask")
public class ShadowHttpTask extends ShadowPausedAsyncTask<String, byte[], byte[]> {
    @Implementation
    protected void native_callback_accessStart(int handle, int status, int size) {
        Engine.heard("accessStart", handle, status, size);
    }

    @Implementation
    protected void native_callback_accessing(int handle, byte[] buf, int length) {
        // Nothing reaches the engine here; only a copy of buf's first length bytes is recorded.
        Engine.heard("accessing", handle, java.util.Arrays.copyOf(buf, length), length);
    }

    @Implementation
    protected void native_callback_accessFinished(int handle, byte[] buf, int size, String contentMD5) {
        Engine.heard("accessFinished", handle, buf, size, contentMD5);
    }

    @Implementation
    protected void native_callback_accessFailed(int handle, int errorCode) {
        Engine.heard("accessFailed", handle, errorCode);
    }
}
