// Stand-in for WebRTC's VideoDecoderFallback, written for this project from its callers.
package org.webrtc;

public class VideoDecoderFallback implements VideoDecoder {
    private final VideoDecoder fallback;
    private final VideoDecoder primary;

    public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {
        this.fallback = fallback;
        this.primary = primary;
    }

    @Override
    public String toString() {
        return "VideoDecoderFallback{" + primary + ", fallback " + fallback + "}";
    }
}
