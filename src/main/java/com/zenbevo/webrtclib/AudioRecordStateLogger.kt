/*
 * Logs at info level, under the RTCClient tag, each time WebRTC's Java audio device module starts
 * or stops microphone recording.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.audio.JavaAudioDeviceModule

class AudioRecordStateLogger : JavaAudioDeviceModule.AudioRecordStateCallback {
    override fun onWebRtcAudioRecordStart() {
        Log.i("RTCClient", "Audio recording starts")
    }

    override fun onWebRtcAudioRecordStop() {
        Log.i("RTCClient", "Audio recording stops")
    }


}
