/*
 * Wraps WebRTC's default video decoder factory so that each decoder it creates is also labeled in
 * the client's decoderMap, keyed by codec name; a later decoder for the same name overwrites the
 * label.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.LibaomAv1Decoder
import org.webrtc.LibvpxVp8Decoder
import org.webrtc.LibvpxVp9Decoder
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFallback

class RtcDecoderFactory(private val client: RTCClient, context: EglBase.Context) :
    DefaultVideoDecoderFactory(context) {
    override fun createDecoder(codecType: VideoCodecInfo): VideoDecoder? {
        val decoder = super.createDecoder(codecType)
        Log.d("RTCClient", "createDecoder : ${decoder} ")
        // A VideoDecoderFallback is labeled (HW), and the libvpx VP8/VP9 and libaom AV1 decoders
        // are labeled (SW). Anything else, including a null result, is labeled (SYS).
        val type = when (decoder) {
            is VideoDecoderFallback -> "(HW)"
            is LibvpxVp8Decoder, is LibvpxVp9Decoder, is LibaomAv1Decoder -> "(SW)"
            else -> "(SYS)"
        }
        client.decoderMap[codecType.name] = type
        return decoder
    }
}
