/*
 * Turns WebRTC peer-connection callbacks for one remote user into calls on the client's event
 * listener and actions on that user's controller. Local ICE candidates, remote tracks and
 * connection-state changes are forwarded along with the target user. Incoming data channels are
 * attached by label to the matching local chat or data wrapper. The connection state also drives
 * the stats job: it starts once connected and is cancelled in every other state, and while
 * connecting the video encoding settings are applied.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.RTCClient.PeerConnectionController
import com.zenbevo.webrtclib.model.ConnectionState
import com.zenbevo.webrtclib.utils.Log
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

class ControllerPeerConnectionObserver(
        private val client: RTCClient,
        private val controller: PeerConnectionController
) : PeerConnectionObserver() {

    override fun onIceCandidate(candidate: IceCandidate?) {
        super.onIceCandidate(candidate)
        Log.d("RTCClient", "local IceCandidate: $candidate")
        // The candidate's line index is passed as a string, together with its media id and SDP
        // text.
        client.webrtEventLister?.onIceCandidate(controller.targetUser.id, candidate!!.sdpMid, candidate.sdpMLineIndex.toString(), candidate.sdp)
    }

    override fun onAddStream(stream: MediaStream?) {
        super.onAddStream(stream)
        Log.d("RTCClient", "onAddStream: $stream")
        // Streams without video are not reported, and only the first video track is handed on.
        if(stream?.videoTracks?.isNotEmpty() == true){
            client.webrtEventLister?.onAddRemoteStream(controller.targetUser, stream.videoTracks?.get(0))
        }
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        Log.d("RTCClient", "onIceConnectionChange: $state")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Log.d("RTCClient", "onIceConnectionReceivingChange: $receiving")
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        Log.d("RTCClient", "onConnectionChange: $newState")
        newState?.run {
            // The WebRTC state is mapped to the library enum by constant name, so valueOf throws
            // if ConnectionState has no constant with that name.
            client.webrtEventLister?.onConnectionStateChanged(controller.targetUser, ConnectionState.valueOf(name))
            Log.event("Connection", param1 = "onConnectionChange to ${name}", param2 = "uid=${controller.targetUser.id}")
        }
        when (newState) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                controller.logStats()
                controller.startToGetStats()
            }
            PeerConnection.PeerConnectionState.CONNECTING -> {
                // Encoding settings are applied while the connection is still being set up. When
                // degradation is disabled, the sender's parameters are read, changed and assigned
                // back through the same sender.
                controller.setVideoEncodingParams()
                if (client.disableDegradation) {
                    val parameters = controller.localVideoSender!!.parameters
                    parameters.degradationPreference = RtpParameters.DegradationPreference.DISABLED
                    controller.localVideoSender!!.parameters = parameters
                }
                controller.statsJob?.cancel()
            }
            else -> {
                controller.statsJob?.cancel()
            }
        }
    }

    override fun onDataChannel(dataChannel: DataChannel?) {
        Log.d("RTCClient", "onDataChannel: ${dataChannel?.label()}")
        // Matches the incoming channel's label against the local wrappers; a label that matches
        // neither is ignored.
        when(dataChannel?.label()){
            controller.chatChannel?.label ->{
                controller.chatChannel?.setRemote(dataChannel)
            }
            controller.dataChannel?.label ->{
                controller.dataChannel?.setRemote(dataChannel)

            }
        }
    }

    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        Log.d("RTCClient", "onStandardizedIceConnectionChange: $newState")
    }

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        Log.d("RTCClient", "onAddTrack: $receiver \n $streams")
    }

    override fun onTrack(transceiver: RtpTransceiver?) {
        Log.d("RTCClient", "onTrack: $transceiver")
        val track = transceiver?.receiver?.track()
        Log.d("RTCClient", "onTrack: ${transceiver?.mid}, $track")
        // Reports the receiver's track for every transceiver, whatever its media kind.
        client.webrtEventLister?.onAddRemoteStream(controller.targetUser, track)
    }

    override fun onRenegotiationNeeded() {
        Log.d("RTCClient", "onRenegotiationNeeded!! ")
    }
}
