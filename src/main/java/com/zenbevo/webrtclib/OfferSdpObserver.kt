/*
 * Handles the result of creating a local SDP offer for one target user. It may rewrite the offer
 * through client.setPreferCodec and then install it as the local description on the given
 * PeerConnection. Only after that succeeds is the SDP passed to the client's webrtEventLister.
 * Failures at either step are only logged.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.model.User
import com.zenbevo.webrtclib.utils.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OfferSdpObserver(
    private val target: User,
    private val client: RTCClient,
    private val connection: PeerConnection
) : AppSdpObserver() {

    override fun onCreateSuccess(desc: SessionDescription?) {
        Log.d("SDP", " offer ${target.id} === setLocalDescription === \n desc = ${desc?.description} ")
        var sd = desc
        // The rewrite is skipped when preferEncoder is empty, when it already equals the first
        // entry of supportedEncoders(), or when desc is null; in those cases the offer is applied
        // exactly as created.
        if (client.preferEncoder.isNotEmpty() && client.preferEncoder != client.supportedEncoders()[0] && desc != null) {
            //set default encoder to preferred codec
            desc.description?.let {
                val d = client.setPreferCodec(it, client.preferEncoder)
                Log.d("TAG", "setPreferCodec = $d")
                sd = SessionDescription(desc.type, d)
            }
        }
        connection.setLocalDescription(object : SdpObserver {

            override fun onSetFailure(reason: String?) {
                Log.e("RTCClient", "setLocalDescription onSetFailure: $reason")
            }

            override fun onSetSuccess() {
                // The listener hears about the offer only after setLocalDescription succeeds, and
                // it gets sd, so it sees the same SDP that was applied locally. A null description
                // is passed as an empty string.
                client.webrtEventLister?.onOffer(target.id, sd?.description ?: "")
                Log.d("RTCClient", "onSetSuccess")
            }

            override fun onCreateSuccess(desc: SessionDescription?) {
                Log.d("RTCClient", "onCreateSuccess: Description $desc")
            }

            override fun onCreateFailure(reason: String?) {
                Log.e("RTCClient", "onCreateFailure: $reason")
            }
        }, sd)
    }

    override fun onSetFailure(reason: String?) {
        Log.e("RTCClient", "offer onSetFailure: $reason")
    }

    override fun onCreateFailure(reason: String?) {
        Log.e("RTCClient", "offer onCreateFailure: $reason")
    }
}
