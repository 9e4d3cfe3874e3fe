/* Stand-in for the Cocos2d-x engine activity (org.cocos2dx.lib.Cocos2dxActivity). There is no engine
 * and no GL thread here: runOnGLThread posts the runnable to the main looper, which plays the part of
 * the engine's GL thread, so it runs after the current main-thread work, in order. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private final Handler glThread = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        glThread.post(runnable);
    }
}
