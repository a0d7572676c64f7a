/*
 * Drives the Unity player from Activity callbacks and acts at once on picture-in-picture changes.
 * Every callback records paused, stopped and focused flags. Outside PiP, start and stop drive the
 * player when resizable windows are allowed, pause and resume drive it otherwise, and focus passes
 * straight through. Inside PiP, only start and stop act, each moving focus along with the run
 * state, while pause, resume and focus events are only recorded. When PiP ends, the recorded flags
 * are replayed onto the player.
 */
package com.zenbevo.xinstar;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import androidx.lifecycle.Lifecycle;

import com.unity3d.player.MultiWindowSupport;

public class ImmediatePictureInPictureUnityPlayerController implements IUnityPlayerLifeController {

    private final Activity mActivity;
    private final UnityPlayerProxy mUnityPlayer;
    private final Logger mLogger;

    private boolean mIsPaused;
    private boolean mIsStopped;
    private boolean mIsFocused;

    public ImmediatePictureInPictureUnityPlayerController(Activity activity, UnityPlayerProxy unityPlayerProxy, Logger logger, Lifecycle lifecycle){
        mActivity = activity;
        mUnityPlayer = unityPlayerProxy;
        mLogger = logger;

        Lifecycle.State currentState = lifecycle.getCurrentState();
        // Seeded from the lifecycle: paused unless RESUMED, and stopped unless STARTED or RESUMED.
        mIsPaused = currentState != Lifecycle.State.RESUMED;
        mIsStopped = !(currentState == Lifecycle.State.RESUMED || currentState == Lifecycle.State.STARTED);
        mIsFocused = activity.hasWindowFocus();
        LogCurrentStatus();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
        LogCurrentStatus();
        // The new Configuration reaches the player before any pause or resume call.
        mUnityPlayer.configurationChanged(configuration);

        if (isInPictureInPictureMode) {
            // Entering PiP while stopped pauses and unfocuses; otherwise the player runs with
            // focus.
            if (mIsStopped) {
                mUnityPlayer.tryPause();
                mUnityPlayer.tryUnfocus();
            }
            else {
                mUnityPlayer.tryResume();
                mUnityPlayer.tryFocus();
            }
        }
        else {
            // Leaving PiP restores the recorded paused and focus flags, since events during PiP
            // did not act on them. With resizable windows start/stop drives Unity, so the stopped
            // flag stands for paused.
            if (MultiWindowSupport.getAllowResizableWindow(mActivity) ? mIsStopped : mIsPaused) {
                mUnityPlayer.tryPause();
            }
            else {
                mUnityPlayer.tryResume();
            }

            if (mIsFocused) {
                mUnityPlayer.tryFocus();
            }
            else {
                mUnityPlayer.tryUnfocus();
            }
        }
    }

    @Override
    public void onEnteringPictureInPictureMode() {
    }

    @Override
    public void onStop() {
        mIsStopped = true;
        LogCurrentStatus();
        // Without resizable windows and outside PiP, onPause does the pausing, so this only
        // records the flag. In PiP, focus is dropped together with the pause.
        if (!MultiWindowSupport.getAllowResizableWindow(mActivity) && !isInPictureInPictureMode()) {
            return;
        }
        mUnityPlayer.tryPause();
        if (isInPictureInPictureMode()) {
            mUnityPlayer.tryUnfocus();
        }
    }

    @Override
    public void onStart() {
        mIsStopped = false;
        LogCurrentStatus();
        // Mirror of onStop: in PiP, focus is restored together with the resume.
        if (!MultiWindowSupport.getAllowResizableWindow(mActivity) && !isInPictureInPictureMode()) {
            return;
        }
        mUnityPlayer.tryResume();
        if (isInPictureInPictureMode()) {
            mUnityPlayer.tryFocus();
        }
    }

    @Override
    public void onPause() {
        mIsPaused = true;
        LogCurrentStatus();
        // Acts only when neither resizable windows nor PiP hands control to start and stop. The
        // flag is still recorded for the replay when PiP ends.
        if (MultiWindowSupport.getAllowResizableWindow(mActivity) || isInPictureInPictureMode()) {
            return;
        }
        mUnityPlayer.tryPause();
    }

    @Override
    public void onResume() {
        mIsPaused = false;
        LogCurrentStatus();
        if (MultiWindowSupport.getAllowResizableWindow(mActivity) || isInPictureInPictureMode()) {
            return;
        }
        mUnityPlayer.tryResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mIsFocused = hasFocus;
        LogCurrentStatus();
        // In PiP the focus change is only recorded; onPictureInPictureModeChanged applies it when
        // PiP ends.
        if (isInPictureInPictureMode()) {
            return;
        }

        if (hasFocus) {
            mUnityPlayer.tryFocus();
        }
        else {
            mUnityPlayer.tryUnfocus();
        }
    }

    /**
     * Reads the live activity mode rather than a stored flag; it reports false below API 24.
     */
    private boolean isInPictureInPictureMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mActivity.isInPictureInPictureMode();
        }
        return false;
    }

    /**
     * Called after each flag update and before any player call, so the log shows the state each
     * decision is based on.
     */
    private void LogCurrentStatus() {
        String status = "  Status : \n    IsInPictureInPictureMode : " + isInPictureInPictureMode();
        status += "\n    IsStopped : " + mIsStopped;
        status += "\n    IsPaused : " + mIsPaused;
        status += "\n    IsFocused : " + mIsFocused;
        mLogger.logDebug(status);
    }
}
