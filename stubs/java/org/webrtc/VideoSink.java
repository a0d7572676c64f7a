// Stand-in for WebRTC's VideoSink, written for this project from its callers.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
