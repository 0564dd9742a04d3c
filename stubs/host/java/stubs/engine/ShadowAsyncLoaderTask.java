/* Part of the engine stand-in: the native callbacks of AsyncLoaderTask. */
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(className = "com.calvotor.crankyfoodfriends.android.AsyncLoaderTask")
public class ShadowAsyncLoaderTask extends ShadowPausedAsyncTask<String, Integer, byte[]> {
    /**
     * Unlike the real native methods, these only record each call in Engine.
     */
    @Implementation
    protected void native_callback_receiveResponse(int handle, int statusCode, int fileSize) {
        Engine.heard("receiveResponse", handle, statusCode, fileSize);
    }

    @Implementation
    protected void native_callback_receiveData(int handle, int bytesRead) {
        Engine.heard("receiveData", handle, bytesRead);
    }

    @Implementation
    protected void native_callback_finish(int handle, byte[] result) {
        Engine.heard("finish", handle, result);
    }

    @Implementation
    protected void native_callback_error(int handle, int errorNo) {
        Engine.heard("error", handle, errorNo);
    }
}
