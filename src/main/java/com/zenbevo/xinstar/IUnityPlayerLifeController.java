/*
 * Contract the player controllers here implement: lifecycle, window focus and picture-in-picture
 * callbacks that each implementation turns into player calls.
 */
package com.zenbevo.xinstar;

import android.content.res.Configuration;

public interface IUnityPlayerLifeController {
    void onStop();
    void onStart();
    void onPause();
    void onResume();
    void onWindowFocusChanged(boolean hasFocus);

    void onEnteringPictureInPictureMode();
    void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration);
}
