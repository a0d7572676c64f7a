/*
 * Logs at info level, under the RTCClient tag, each time WebRTC's Java audio device module starts
 * or stops audio playout.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.audio.JavaAudioDeviceModule

class AudioTrackStateLogger : JavaAudioDeviceModule.AudioTrackStateCallback {
    override fun onWebRtcAudioTrackStart() {
        Log.i("RTCClient", "Audio playout starts")
    }

    override fun onWebRtcAudioTrackStop() {
        Log.i("RTCClient", "Audio playout stops")
    }


}
