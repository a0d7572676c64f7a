/*
 * Checks how AudioDeviceController routes call audio when wired-headset broadcasts arrive. Each
 * test launches the Unity activity and calls Init. After that, the audio manager is in
 * communication mode with speakerphone on. A plug with state 1 turns speakerphone off, state 0
 * turns it back on, and a broadcast with no state leaves it as it was. After Dispose the mode is
 * back to normal and plugs no longer change the route.
 */
package com.zenbevo.detectheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.zenbevo.xinstar.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceControllerTest {
    private AudioManager audio;

    @Before
    public void gameStartsCallAudio() {
        // The activity is set up before Init, as it would be when the game starts.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AudioDeviceController.Init();
    }

    /** The host's broadcast of a wired headset plug; state null sends none. */
    private static void plug(Integer state) {
        // With state null the intent carries no "state" extra at all. Receivers run on the main
        // looper, so the looper is idled before the caller reads the route.
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
        if (state != null) {
            plug.putExtra("state", state.intValue());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(plug);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetPlugsRouteCallAudio() {
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        plug(1);
        assertFalse(audio.isSpeakerphoneOn());
        plug(0);
        assertTrue(audio.isSpeakerphoneOn());

        AudioDeviceController.Dispose();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        plug(1);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void aPlugWithoutStateLeavesRoutingAlone() {
        // A broadcast with no state changes nothing, both with the speaker on and after a plug has
        // turned it off.
        plug(null);
        assertTrue(audio.isSpeakerphoneOn());
        plug(1);
        plug(null);
        assertFalse(audio.isSpeakerphoneOn());
    }
}
