// Stand-in for Unity's MultiWindowSupport, written for this project from its callers.
package com.unity3d.player;

import android.app.Activity;

public final class MultiWindowSupport {
    /** Resizable windows are allowed while the activity is in multi-window mode. */
    public static boolean getAllowResizableWindow(Activity activity) {
        return activity.isInMultiWindowMode();
    }
}
