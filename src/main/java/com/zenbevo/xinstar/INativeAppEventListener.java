/*
 * Declares listener hooks for multi-window and picture-in-picture mode changes, each getting the
 * new flag and Configuration.
 */
package com.zenbevo.xinstar;

import android.content.res.Configuration;

public interface INativeAppEventListener {
    void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration configuration);
    void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration);
}
