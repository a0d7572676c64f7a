package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.EglBase
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder

/**
 * The two true flags are fixed; only enableFlag varies by caller.
 */
class RtcEncoderFactory(
    private val client: RTCClient,
    context: EglBase.Context,
    enableFlag: Boolean
) : ZenbevoVideoEncoderFactory(context, true, true, enableFlag) {
    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
        val createEncoder = super.createEncoder(info)
        Log.d("RTCClient", "createEncoder : $createEncoder, isHW = ${createEncoder?.isHardwareEncoder}")
        // Overwritten on every creation, so it reflects the latest encoder; a null encoder counts
        // as not hardware.
        client.isHWEncoder = createEncoder?.isHardwareEncoder ?: false
        return createEncoder
    }
}
