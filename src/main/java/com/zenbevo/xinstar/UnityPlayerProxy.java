package com.zenbevo.xinstar;

import android.content.res.Configuration;

import com.unity3d.player.UnityPlayer;

/**
 *  A proxy for UnityPlayer methods that ensures idempotent states.
 */
public class UnityPlayerProxy {

    /**
     * Both flags start false, so the first tryResume and tryFocus always reach Unity, while a
     * pause or unfocus before them is skipped.
     */
    private boolean mUnityPlayerHasResumed = false;
    private boolean mUnityPlayerHasFocused = false;

    private final UnityPlayer mUnityPlayer;
    private final Logger mLogger;

    public UnityPlayerProxy(UnityPlayer unityPlayer, Logger logger) {
        mUnityPlayer = unityPlayer;
        mLogger = logger;
    }

    /**
     * Passes configuration change notifications to Unity Player.
     */
    public void configurationChanged(Configuration newConfig) {
        mUnityPlayer.configurationChanged(newConfig);
    }

    /**
     * Attempt to focus Unity Player. This method is idempotent.
     */
    public void tryFocus() {
        if (!mUnityPlayerHasFocused) {
            // The flag is set before calling Unity, so if windowFocusChanged throws, the proxy
            // still counts as focused and a retry of tryFocus does nothing.
            mUnityPlayerHasFocused = true;
            mUnityPlayer.windowFocusChanged(true);
            mLogger.logDebug("- Focus Unity Player");
        }
    }

    /**
     * Attempt to unfocus Unity Player. This method is idempotent.
     */
    public void tryUnfocus() {
        if (mUnityPlayerHasFocused) {
            mUnityPlayerHasFocused = false;
            mUnityPlayer.windowFocusChanged(false);
            mLogger.logDebug("- Unfocus Unity Player");
        }
    }

    /**
     * Attempt to resume Unity Player. This method is idempotent.
     */
    public void tryResume() {
        // Pause and resume share one flag with focus kept separate, so a player can be paused yet
        // focused; each pair only forwards calls that change its own state.
        if (!mUnityPlayerHasResumed) {
            mUnityPlayerHasResumed = true;
            mUnityPlayer.resume();
            mLogger.logDebug("- Resume Unity Player");
        }
    }

    /**
     * Attempt to pause Unity Player. This method is idempotent.
     */
    public void tryPause() {
        if (mUnityPlayerHasResumed) {
            mUnityPlayerHasResumed = false;
            mUnityPlayer.pause();
            mLogger.logDebug("- Pause Unity Player");
        }
    }
}
