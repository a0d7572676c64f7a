// Stand-in for WebRTC's VideoEncoder, written for this project from its callers.
package org.webrtc;

public interface VideoEncoder {
    boolean isHardwareEncoder();
}
