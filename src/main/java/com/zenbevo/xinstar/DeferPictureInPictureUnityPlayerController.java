/*
 * Drives the Unity player from a bit mask of Activity states plus a picture-in-picture phase, so
 * player calls can wait until a PiP transition settles. Each callback sets or clears one bit in
 * mStatus, logs it, then runs changedUnityPlayerStatus. That method reads the whole mask and the
 * current phase to choose pause, resume and focus calls and to advance the phase.
 * onEnteringPictureInPictureMode must arrive while the phase is None. In the Entering, Completed,
 * Sleeping and Exiting phases, a mask the phase does not expect throws a RuntimeException.
 */
package com.zenbevo.xinstar;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import androidx.lifecycle.Lifecycle;

public class DeferPictureInPictureUnityPlayerController implements IUnityPlayerLifeController {

    // Main status
    private static final int Background_Mode = 0b00000000;
    /**
     * Composite masks built from the Life_Status bits: 7 is started, resumed and focused; 3 is
     * started and resumed; 2 is started only; 0 has nothing set.
     */
    private static final int Foreground_Focused_Mode = 0b00000111;
    private static final int Foreground_Unfocused_Mode = 0b00000011;
    private static final int Foreground_Paused_Mode = 0b00000010;

    // PictureInPicture status
    private static final int PictureInPicture_Enter1_Mode = 0b00000011;
    /**
     * PiP phase masks use the same bits (started 2, resumed 1, focused 4, PiP 8): Enter1 3, Enter2
     * 6, Enter3 14, Enter4 2, Active 10 is started in PiP, and Sleep 8 is in PiP but stopped. Some
     * values repeat; Enter4, Exit1 and Foreground_Paused_Mode are all 2, so what a mask means
     * depends on mPiPStatus.
     */
    private static final int PictureInPicture_Enter2_Mode = 0b00000110;
    private static final int PictureInPicture_Enter3_Mode = 0b00001110;
    private static final int PictureInPicture_Enter4_Mode = 0b00000010;
    private static final int PictureInPicture_Active_Mode = 0b00001010;
    private static final int PictureInPicture_Sleep_Mode = 0b00001000;
    private static final int PictureInPicture_Exit1_Mode = 0b00000010;
    private static final int PictureInPicture_Exit2_Mode = 0b00000011;
    private static final int PictureInPicture_Exit3_Mode = 0b00000110;
    private static final int PictureInPicture_Exit4_Mode = 0b00001011;
    private static final int PictureInPicture_Exit5_Mode = 0b00001111;
    private static final int PictureInPicture_Exit6_Mode = 0b00001110;

    // Life Status
    private static final int Life_Status_Default = 0b00000000;
    /**
     * Single bits OR-ed into mStatus; each callback touches only its own bit.
     */
    private static final int Life_Status_Started = 0b00000010;
    private static final int Life_Status_Resumed = 0b00000001;
    private static final int Life_Status_Focused = 0b00000100;
    private static final int Life_Status_InPictureInPictureMode = 0b00001000;

    // Picture In Picture Status
    private enum PictureInPictureStatus {
        /**
         * Phases of a PiP transition: None outside it, Entering until the active mask is reached,
         * Completed while shown in PiP, Sleeping after a stop inside PiP, Exiting until the player
         * settles back.
         */
        None,
        Entering,
        Completed,
        Sleeping,
        Exiting;
    }

    private final Activity mActivity;
    private final UnityPlayerProxy mUnityPlayer;
    private final Logger mLogger;

    /**
     * Combined Life_Status bits; the exact value picks the case in changedUnityPlayerStatus.
     */
    private int mStatus = Life_Status_Default;
    /**
     * Starts at None even when the activity is already in PiP at construction.
     */
    private PictureInPictureStatus mPiPStatus = PictureInPictureStatus.None;

    public DeferPictureInPictureUnityPlayerController(Activity activity, UnityPlayerProxy unityPlayerProxy, Logger logger, Lifecycle lifecycle) {
        mActivity = activity;
        mUnityPlayer = unityPlayerProxy;
        mLogger = logger;

        // Seeds the mask from the current lifecycle so that later single-bit updates start from
        // the right value. RESUMED is at least STARTED, so a resumed activity gets both bits,
        // giving 3.
        Lifecycle.State currentState = lifecycle.getCurrentState();
        if (currentState.isAtLeast(Lifecycle.State.STARTED)) {
            mStatus |= Life_Status_Started;
        }
        if (currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            mStatus |= Life_Status_Resumed;
        }
        if (activity.hasWindowFocus()) {
            mStatus |= Life_Status_Focused;
        }
        if (isInPictureInPictureMode()) {
            mStatus |= Life_Status_InPictureInPictureMode;
        }
        logCurrentStatus();
    }

    @Override
    public void onEnteringPictureInPictureMode() {
        // A second entry before the phase has returned to None throws.
        if (mPiPStatus != PictureInPictureStatus.None) {
            throw new RuntimeException("status not valid");
        }
        mPiPStatus = PictureInPictureStatus.Entering;
        logPipStatus();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
        if (isInPictureInPictureMode) {
            mStatus |= Life_Status_InPictureInPictureMode;
        }
        else {
            mStatus &= ~Life_Status_InPictureInPictureMode;
        }
        logCurrentStatus();
        changedUnityPlayerStatus();
        logPipStatus();
    }

    /**
     * PiP mode is only queried from API 24 (N); below that this reports false.
     */
    private boolean isInPictureInPictureMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mActivity.isInPictureInPictureMode();
        }
        return false;
    }

    @Override
    public void onStop() {
        mStatus &= ~Life_Status_Started;
        logCurrentStatus();
        changedUnityPlayerStatus();
        logPipStatus();
    }

    @Override
    public void onStart() {
        mStatus |= Life_Status_Started;
        logCurrentStatus();
        changedUnityPlayerStatus();
        logPipStatus();
    }

    @Override
    public void onPause() {
        mStatus &= ~Life_Status_Resumed;
        logCurrentStatus();
        changedUnityPlayerStatus();
        logPipStatus();
    }

    @Override
    public void onResume() {
        mStatus |= Life_Status_Resumed;
        logCurrentStatus();
        changedUnityPlayerStatus();
        logPipStatus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            mStatus |= Life_Status_Focused;
        }
        else {
            mStatus &= ~Life_Status_Focused;
        }
        logCurrentStatus();
        changedUnityPlayerStatus();
        logPipStatus();
    }

    private void changedUnityPlayerStatus() {
        switch (mPiPStatus) {
            case None:
                // Outside PiP the mask maps straight to player calls; masks not listed, such as 1
                // (resumed without started), cause no call.
                switch (mStatus) {
                    case Background_Mode:
                    case Foreground_Paused_Mode:
                        mUnityPlayer.tryPause();
                        mUnityPlayer.tryUnfocus();
                        break;
                    case Foreground_Focused_Mode:
                        mUnityPlayer.tryResume();
                        mUnityPlayer.tryFocus();
                        break;
                    case Foreground_Unfocused_Mode:
                        mUnityPlayer.tryResume();
                        mUnityPlayer.tryUnfocus();
                        break;
                }
                break;
            case Entering:
                switch (mStatus) {
                    // Intermediate masks while entering make no call. From 7, pause gives 6
                    // (Enter2), the PiP change gives 14 (Enter3) and focus loss gives 10.
                    // Alternatively, focus loss first gives 3, then pause gives 2 and the PiP
                    // change gives 10.
                    case PictureInPicture_Enter1_Mode:
                    case PictureInPicture_Enter2_Mode:
                        break;
                    case PictureInPicture_Enter4_Mode:
                        break;
                    // Started and in PiP: the player resumes with focus and the phase becomes
                    // Completed.
                    case PictureInPicture_Active_Mode:
                        mUnityPlayer.tryResume();
                        mUnityPlayer.tryFocus();
                        mPiPStatus = PictureInPictureStatus.Completed;
                        break;
                    case PictureInPicture_Enter3_Mode:
                        break;
                    default:
                        throw new RuntimeException("Not valid status");
                }
                break;
            case Completed:
                switch (mStatus) {
                    // Stopped while still in PiP (mask 8): the player pauses and loses focus, and
                    // the phase becomes Sleeping.
                    case PictureInPicture_Sleep_Mode:
                        mUnityPlayer.tryPause();
                        mUnityPlayer.tryUnfocus();
                        mPiPStatus = PictureInPictureStatus.Sleeping;
                        break;
                    // Resume (11), focus (14) or leaving PiP while only started (2) begins
                    // Exiting, with no player call yet.
                    case PictureInPicture_Exit4_Mode:
                    case PictureInPicture_Exit6_Mode:
                    case Foreground_Paused_Mode:
                        mPiPStatus = PictureInPictureStatus.Exiting;
                        break;
                    default:
                        throw new RuntimeException("Not valid status");
                }
                break;
            case Sleeping:
                switch (mStatus) {
                    // Started again inside PiP (10): the player resumes with focus and the phase
                    // returns to Completed.
                    case PictureInPicture_Active_Mode:
                        mUnityPlayer.tryResume();
                        mUnityPlayer.tryFocus();
                        mPiPStatus = PictureInPictureStatus.Completed;
                        break;
                    // PiP left while stopped (0): the player pauses and the phase goes back to
                    // None.
                    case Background_Mode:
                        mUnityPlayer.tryPause();
                        mUnityPlayer.tryUnfocus();
                        mPiPStatus = PictureInPictureStatus.None;
                        break;
                    default:
                        throw new RuntimeException("Not valid status");
                }

            case Exiting:
                switch (mStatus) {
                    // Masks passed on the way back to the full foreground make no player call.
                    case PictureInPicture_Exit1_Mode:
                    case PictureInPicture_Exit2_Mode:
                    case PictureInPicture_Exit4_Mode:
                    case PictureInPicture_Exit6_Mode:
                        break;
                    case Background_Mode:
                        mUnityPlayer.tryPause();
                        mUnityPlayer.tryUnfocus();
                        mPiPStatus = PictureInPictureStatus.None;
                        break;
                    case PictureInPicture_Exit5_Mode:
                    case PictureInPicture_Exit3_Mode:
                        break;
                    // Back to started-in-PiP without resume or focus, so the phase returns to
                    // Completed.
                    case PictureInPicture_Active_Mode:
                        mUnityPlayer.tryResume();
                        mUnityPlayer.tryFocus();
                        mPiPStatus = PictureInPictureStatus.Completed;
                        break;
                    // A fully focused foreground outside PiP ends the transition in None, with the
                    // player resumed and focused.
                    case Foreground_Focused_Mode:
                        mUnityPlayer.tryResume();
                        mUnityPlayer.tryFocus();
                        mPiPStatus = PictureInPictureStatus.None;
                        break;
                    default:
                        throw new RuntimeException("Not valid status");
                }
                break;
        }
    }

    /**
     * Lists the set flags in a fixed order; for example, mask 11 logs
     * [Started][Resumed][InPictureInPictureMode].
     */
    private void logCurrentStatus() {
        String status = "  Status : ";
        if (mStatus == Life_Status_Default) {
            status += "[Default]";
        }
        else {
            if ((mStatus & Life_Status_Started) == Life_Status_Started) {
                status += "[Started]";
            }

            if ((mStatus & Life_Status_Resumed) == Life_Status_Resumed) {
                status += "[Resumed]";
            }

            if ((mStatus & Life_Status_Focused) == Life_Status_Focused) {
                status += "[Focused]";
            }

            if ((mStatus & Life_Status_InPictureInPictureMode) == Life_Status_InPictureInPictureMode) {
                status += "[InPictureInPictureMode]";
            }
        }

        mLogger.logDebug(status);
    }

    private void logPipStatus() {
        String status = "  PiP Status : [" + mPiPStatus + "]";
        mLogger.logDebug(status);
    }
}
