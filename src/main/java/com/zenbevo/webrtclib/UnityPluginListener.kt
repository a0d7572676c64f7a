/*
 * Declares the callbacks through which per-peer WebRTC events, keyed by targetId, reach an
 * implementer: signaling data, incoming messages and data, connection state, camera switches,
 * rendering events and stats.
 */
package com.zenbevo.webrtclib

interface UnityPluginListener {
    fun onOffer(targetId: String, sdp: String)
    fun onAnswer(targetId: String, sdp: String)
    /**
     * All ICE candidate fields, including the numeric line index, are passed as strings.
     */
    fun onIceCandidate(targetId: String, sdpMid: String, sdpMLineIndex: String, candidate: String)
    fun onAddRemoteStream(targetId: String)
    fun onMsgReceived(targetId: String, msg: String)
    fun onDataReceived(targetId: String, data: UnityPlugin.ByteArrayCallbackResult)
    fun onConnectionStateChanged(targetId: String, state: String)
    fun onCameraSwitch(isFront: Boolean)
    fun onFirstFrameRendered(targetId: String, isSelf: Boolean)
    fun onFrameResolutionChanged(targetId: String, isSelf: Boolean, width: Int, height: Int, rotation: Int)
    fun onStats(targetId: String, data: String)
}
