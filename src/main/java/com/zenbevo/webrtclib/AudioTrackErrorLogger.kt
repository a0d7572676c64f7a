/*
 * Receives the three kinds of audio playout failure that WebRTC's Java audio device module reports
 * (init, start and runtime) and writes each to the error log under the RTCClient tag, with no
 * retry or rethrow.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.audio.JavaAudioDeviceModule

class AudioTrackErrorLogger : JavaAudioDeviceModule.AudioTrackErrorCallback {
    override fun onWebRtcAudioTrackInitError(errorMessage: String) {
        Log.e("RTCClient", "onWebRtcAudioTrackInitError: $errorMessage")
    }

    override fun onWebRtcAudioTrackStartError(
        errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode,
        errorMessage: String
    ) {
        Log.e("RTCClient", "onWebRtcAudioTrackStartError: $errorCode. $errorMessage")
    }

    override fun onWebRtcAudioTrackError(errorMessage: String) {
        Log.e("RTCClient", "onWebRtcAudioTrackError: $errorMessage")
    }


}
