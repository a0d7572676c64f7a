/*
 * Gives WebRTC a PeerConnection.Observer in which every callback, whether for ICE, connection
 * state, streams, tracks, data channels or renegotiation, does nothing unless a subclass overrides
 * it.
 */
package com.zenbevo.webrtclib

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

/**
 * Base observer with empty bodies, so subclasses override only the events they handle.
 */
open class PeerConnectionObserver : PeerConnection.Observer {
    /**
     * The candidate is nullable in this signature, so an override has to handle null before using
     * it.
     */
    override fun onIceCandidate(candidate: IceCandidate?) {}

    override fun onAddStream(stream: MediaStream?) {}

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {}

    /**
     * Data channels opened by the remote side are reported here; if this is not overridden, they
     * go unobserved.
     */
    override fun onDataChannel(dataChannel: DataChannel?) {}

    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}

    override fun onTrack(transceiver: RtpTransceiver?) {}

    override fun onRenegotiationNeeded() {}
}
