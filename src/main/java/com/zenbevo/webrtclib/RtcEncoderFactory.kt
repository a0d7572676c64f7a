/*
 * Creates video encoders through ZenbevoVideoEncoderFactory and records on the client whether the
 * most recently created encoder is a hardware one.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.EglBase
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder

/**
 * The two true flags are fixed; only onlySWEncoder varies by caller.
 */
class RtcEncoderFactory(
    private val client: RTCClient,
    context: EglBase.Context,
    onlySWEncoder: Boolean
) : ZenbevoVideoEncoderFactory(context, true, true, onlySWEncoder) {
    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
        val encoder = super.createEncoder(info)
        Log.d("RTCClient", "createEncoder : $encoder, isHW = ${encoder?.isHardwareEncoder}")
        // A null encoder is stored as false, and each new encoder overwrites the previous value.
        client.isHWEncoder = encoder?.isHardwareEncoder ?: false
        return encoder
    }
}
