// Stand-in for WebRTC's VideoEncoderFactory, written for this project from its callers.
package org.webrtc;

public interface VideoEncoderFactory {
    VideoEncoder createEncoder(VideoCodecInfo info);
    VideoCodecInfo[] getSupportedCodecs();
}
