/*
 * Handles a locally created answer. AnswerSdpObserver installs the answer as the local description
 * and forwards its SDP text, along with the offer id, to the client's listener.
 * AnswerLocalDescriptionObserver only logs the result of that install.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AnswerLocalDescriptionObserver :SdpObserver{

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

class AnswerSdpObserver(
    private val connection: PeerConnection,
    private val client: RTCClient,
    private val offerId: String
) : AppSdpObserver() {

    override fun onCreateSuccess(desc: SessionDescription?) {
        Log.d("SDP", " answer === setLocalDescription ===  \n desc = ${desc?.description}")
        // The result of setting the description goes only to a logging observer, so a failure here
        // is never reported to the listener.
        connection.setLocalDescription(AnswerLocalDescriptionObserver(), desc)
        // Runs as soon as the set call is issued, without waiting for its outcome; a null
        // description is sent on as an empty string.
        client.webrtEventLister?.onAnswer(offerId, desc?.description ?: "")
    }

    override fun onSetFailure(reason: String?) {
        Log.e("RTCClient", "answer onSetFailure: $reason")
    }

    override fun onCreateFailure(reason: String?) {
        Log.e("RTCClient", "answer onCreateFailure: $reason")
    }
}
