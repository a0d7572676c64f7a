// Stand-in for WebRTC's VideoDecoderFactory, written for this project from its callers.
package org.webrtc;

public interface VideoDecoderFactory {
    VideoDecoder createDecoder(VideoCodecInfo info);
}
