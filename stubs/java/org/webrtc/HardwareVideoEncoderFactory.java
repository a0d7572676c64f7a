// Stand-in for WebRTC's HardwareVideoEncoderFactory, written for this project from its callers:
// a device with hardware H264, and VP8 when asked for.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Offers a fixed codec list built from the two flags alone, unlike WebRTC, which lists the
 * device's MediaCodec encoders.
 */
public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    private final EglBase.Context sharedContext;
    private final VideoCodecInfo[] codecs;

    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.sharedContext = sharedContext;
        List<VideoCodecInfo> list = new ArrayList<>();
        if (enableIntelVp8Encoder) list.add(new VideoCodecInfo("VP8", Map.of()));
        if (enableH264HighProfile) list.add(new VideoCodecInfo("H264", Map.of("profile-level-id", "640c1f")));
        list.add(new VideoCodecInfo("H264", Map.of("profile-level-id", "42e01f")));
        codecs = list.toArray(new VideoCodecInfo[0]);
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return CodecEncoder.create(codecs, info, true);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return codecs.clone();
    }
}
