/*
 * Logs each outcome of a remote session description operation under the RTCClient tag, failures at
 * error level and successes at debug level, and does nothing else.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AddRemoteSdpObserver : SdpObserver{

    override fun onSetFailure(error: String?) {
        Log.e("RTCClient", "onSetFailure: $error")
    }

    override fun onSetSuccess() {
        Log.d("RTCClient","onSetSuccessRemoteSession")
    }

    override fun onCreateSuccess(description: SessionDescription?) {
        Log.d("RTCClient", "onCreateSuccessRemoteSession: Description $description")
    }

    override fun onCreateFailure(error: String?) {
        Log.e("RTCClient", "onCreateFailure")
    }

}
