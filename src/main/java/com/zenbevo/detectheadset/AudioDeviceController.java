/*
 * Routes call audio between the speakerphone and a wired headset for the current Unity activity.
 * Init gets the AudioManager, switches to communication mode with the speaker on, and registers a
 * receiver for headset plug broadcasts. That receiver turns the speaker off when a headset is
 * plugged in and back on when it is unplugged. Dispose unregisters the receiver and restores
 * normal mode, so it expects an earlier Init that got past the AudioManager check.
 */
package com.zenbevo.detectheadset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public class AudioDeviceController {
    /**
     * Shared static state: Init sets it, the receiver and Dispose read it.
     */
    private static AudioManager audioManager;
    private static BroadcastReceiver headsetReceiver;
    private static IntentFilter receiverFilter;

    public static void Init() {
        audioManager = ((AudioManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        // Without an AudioManager, no mode is set and no receiver is registered.
        if(audioManager == null) {
            return;
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        RegisterBroadcastReceiver();
    }

    private static void RegisterBroadcastReceiver() {
        // A receiver and filter built by an earlier call are reused, so repeated calls register
        // the same objects again instead of creating new ones.
        if(headsetReceiver != null && receiverFilter != null) {
            UnityPlayer.currentActivity.registerReceiver(headsetReceiver, receiverFilter);
            return;
        }

        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // For this broadcast, state is 0 for unplugged and 1 for plugged. The -1
                    // default and any other value leave routing unchanged.
                    int headsetState = intent.getIntExtra("state", -1);
                    switch (headsetState) {
                        case 0:
                            audioManager.setSpeakerphoneOn(true);
                            break;
                        case 1:
                            audioManager.setSpeakerphoneOn(false);
                            break;
                    }
                }
            }
        };
        receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        UnityPlayer.currentActivity.registerReceiver(headsetReceiver, receiverFilter);
    }

    public static void Dispose() {
        UnityPlayer.currentActivity.unregisterReceiver(headsetReceiver);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
