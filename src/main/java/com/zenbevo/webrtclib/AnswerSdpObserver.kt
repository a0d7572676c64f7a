package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * This observer only logs at debug level for the answer, including failures. Any handling of the
 * created description must happen elsewhere.
 */
internal class AnswerSdpObserver :SdpObserver{

    override fun onSetFailure(error: String?) {
        Log.d("RTCClient", "onSetFailure: $error")
    }

    override fun onSetSuccess() {
        Log.d("RTCClient","answer onSetSuccess")
    }

    override fun onCreateSuccess(description: SessionDescription?) {
        Log.d("RTCClient","onCreateSuccess: Description $description")
    }

    override fun onCreateFailure(error: String?) {
        Log.d("RTCClient", "onCreateFailureLocal: $error")
    }
}
