// Stand-in for WebRTC's VideoEncoderFallback, written for this project from its callers: it
// answers as its primary encoder.
package org.webrtc;

public class VideoEncoderFallback implements VideoEncoder {
    private final VideoEncoder fallback;
    private final VideoEncoder primary;

    public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {
        this.fallback = fallback;
        this.primary = primary;
    }

    @Override
    public boolean isHardwareEncoder() {
        return primary.isHardwareEncoder();
    }

    @Override
    public String toString() {
        return "VideoEncoderFallback{" + primary + ", fallback " + fallback + "}";
    }
}
