// Stand-in for WebRTC's MediaStreamTrack, written for this project from its callers.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    /**
     * After dispose this gives false; WebRTC's throws IllegalStateException.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return !disposed;
    }

    public void dispose() {
        disposed = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + ")";
    }
}
