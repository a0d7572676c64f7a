// Stand-in for WebRTC's AudioDeviceModule, written for this project from its callers.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
