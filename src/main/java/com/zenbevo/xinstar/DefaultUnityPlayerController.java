/*
 * Forwards Activity callbacks to the Unity player proxy and keeps no state of its own. When the
 * activity allows resizable windows, start and stop drive pause and resume; otherwise pause and
 * resume do, so only one pair acts for a given activity. Focus changes always pass through, and
 * the two picture-in-picture callbacks do nothing.
 */
package com.zenbevo.xinstar;

import android.app.Activity;
import android.content.res.Configuration;

import com.unity3d.player.MultiWindowSupport;

public class DefaultUnityPlayerController implements IUnityPlayerLifeController {

    private final Activity mActivity;
    private final UnityPlayerProxy mUnityPlayer;
    private final Logger mLogger;

    public DefaultUnityPlayerController(Activity activity, UnityPlayerProxy unityPlayerProxy, Logger logger){
        mActivity = activity;
        mUnityPlayer = unityPlayerProxy;
        mLogger = logger;
    }

    @Override
    public void onStop() {
        // Counterpart of onPause: getAllowResizableWindow picks which of the two acts, never both.
        if (!MultiWindowSupport.getAllowResizableWindow(mActivity)) {
            return;
        }
        mUnityPlayer.tryPause();
    }

    @Override
    public void onStart() {
        if (!MultiWindowSupport.getAllowResizableWindow(mActivity)) {
            return;
        }
        mUnityPlayer.tryResume();
    }

    @Override
    public void onPause() {
        // Skipped for resizable windows, where onStop and onStart drive the player instead.
        if (MultiWindowSupport.getAllowResizableWindow(mActivity)) {
            return;
        }
        mUnityPlayer.tryPause();
    }

    @Override
    public void onResume() {
        if (MultiWindowSupport.getAllowResizableWindow(mActivity)) {
            return;
        }
        mUnityPlayer.tryResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            mUnityPlayer.tryFocus();
        }
        else {
            mUnityPlayer.tryUnfocus();
        }
    }

    @Override
    public void onEnteringPictureInPictureMode() {
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
    }
}
