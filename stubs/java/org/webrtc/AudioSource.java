// Stand-in for WebRTC's AudioSource, written for this project from its callers.
package org.webrtc;

public class AudioSource {
    private final MediaConstraints constraints;
    private volatile boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }
}
