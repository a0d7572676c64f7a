/*
 * Drives the Unity player through a proxy from activity lifecycle and focus events, so that the
 * player keeps running while the activity is shown in picture-in-picture. The controller keeps its
 * own started, resumed and focused flags. They are seeded from the lifecycle state and window
 * focus at construction and updated by each callback. On each event it asks the activity whether
 * it is in PIP, and that answer decides whether the player is paused, resumed, focused or
 * unfocused.
 */
package com.zenbevo.xinstar;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import androidx.lifecycle.Lifecycle;

public class ImmediatePictureInPictureUnityPlayerControllerV2 implements IUnityPlayerLifeController
{
    private final Activity mActivity;
    private final UnityPlayerProxy mUnityPlayer;
    private final Logger mLogger;

    private boolean mIsResumed;
    private boolean mIsStarted;
    private boolean mIsFocused;

    public ImmediatePictureInPictureUnityPlayerControllerV2(Activity activity, UnityPlayerProxy unityPlayer, Logger logger, Lifecycle lifecycle)
    {
        mActivity = activity;
        mUnityPlayer = unityPlayer;
        mLogger = logger;

        // The controller can be built at any point in the activity's life, so the flags start from
        // the current state. RESUMED sets both flags, STARTED sets only mIsStarted, and CREATED or
        // earlier leaves both false.
        Lifecycle.State currentState = lifecycle.getCurrentState();
        mIsResumed = currentState == Lifecycle.State.RESUMED;
        mIsStarted = (currentState == Lifecycle.State.RESUMED) || (currentState == Lifecycle.State.STARTED);
        mIsFocused = activity.hasWindowFocus();

        LogCurrentStatus();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration config)
    {
        LogCurrentStatus();
        // Only the configuration is passed on here; whether the player runs is decided by the
        // lifecycle and focus callbacks.
        mUnityPlayer.configurationChanged(config);
    }

    @Override
    public void onEnteringPictureInPictureMode()
    {

    }

    @Override
    public void onStop()
    {
        mIsStarted = false;

        LogCurrentStatus();
        mUnityPlayer.tryPause();
        mUnityPlayer.tryUnfocus();
    }

    @Override
    public void onStart()
    {
        mIsStarted = true;

        LogCurrentStatus();
        // Outside PIP, onStart leaves the player alone and waits for onResume to resume it.
        if(isInPictureInPictureMode())
        {
            mUnityPlayer.tryResume();
            mUnityPlayer.tryFocus();
        }
    }

    @Override
    public void onPause()
    {
        mIsResumed = false;

        LogCurrentStatus();
        // An activity shown in PIP is paused by the platform yet still visible, so in PIP the
        // player is kept running and focused instead of paused.
        if(isInPictureInPictureMode())
        {
            mUnityPlayer.tryResume();
            mUnityPlayer.tryFocus();
        }
        else
        {
            mUnityPlayer.tryPause();
        }
    }

    @Override
    public void onResume()
    {
        mIsResumed = true;

        LogCurrentStatus();
        if(isInPictureInPictureMode())
        {
            mUnityPlayer.tryResume();
            mUnityPlayer.tryFocus();
        }
        else
        {
            mUnityPlayer.tryResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean isFocused)
    {
        mIsFocused = isFocused;

        LogCurrentStatus();
        // In PIP the window focus flag is ignored and focus follows mIsStarted, so a visible but
        // unfocused PIP window keeps the player focused. Outside PIP, focus follows isFocused
        // directly.
        if(isInPictureInPictureMode())
        {
            if(mIsStarted)
                mUnityPlayer.tryFocus();
            else
                mUnityPlayer.tryUnfocus();
        }
        else
        {
            if(isFocused)
                mUnityPlayer.tryFocus();
            else
                mUnityPlayer.tryUnfocus();
        }
    }

    private boolean isInPictureInPictureMode()
    {
        // isInPictureInPictureMode exists only from API 24 (N), so older devices always report
        // false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return mActivity.isInPictureInPictureMode();
        else
            return false;
    }

    private void LogCurrentStatus()
    {
        String message =
                "  Status : \n" +
                "    IsInPictureInPictureMode : " + isInPictureInPictureMode();
        message += "\n";
        message += "    IsStarted : " + mIsStarted;
        message += "\n";

        message += "    IsResumed : " + mIsResumed;
        message += "\n";
        message += "    IsFocused : " + mIsFocused;

        mLogger.logDebug(message);
    }
}
