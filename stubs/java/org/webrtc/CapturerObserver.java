// Stand-in for WebRTC's CapturerObserver, written for this project from its callers.
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
