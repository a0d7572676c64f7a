/*
 * Receives the three kinds of microphone recording failure that WebRTC's Java audio device module
 * reports (init, start and runtime) and writes each to the error log under the RTCClient tag, with
 * no retry or rethrow.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.audio.JavaAudioDeviceModule

class AudioRecordErrorLogger : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordInitError(errorMessage: String) {
        Log.e("RTCClient", "onWebRtcAudioRecordInitError: $errorMessage")
    }

    override fun onWebRtcAudioRecordStartError(
        errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
        errorMessage: String
    ) {
        Log.e("RTCClient", "onWebRtcAudioRecordStartError: $errorCode. $errorMessage")
    }

    override fun onWebRtcAudioRecordError(errorMessage: String) {
        Log.e("RTCClient", "onWebRtcAudioRecordError: $errorMessage")
    }


}
