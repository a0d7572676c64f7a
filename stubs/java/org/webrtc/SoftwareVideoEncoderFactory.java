// Stand-in for WebRTC's SoftwareVideoEncoderFactory, written for this project from its callers:
// VP8, VP9 and AV1.
package org.webrtc;

import java.util.Map;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoCodecInfo[] codecs = {
        new VideoCodecInfo("VP8", Map.of()), new VideoCodecInfo("VP9", Map.of()), new VideoCodecInfo("AV1", Map.of())
    };

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return CodecEncoder.create(codecs, info, false);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return codecs.clone();
    }
}
