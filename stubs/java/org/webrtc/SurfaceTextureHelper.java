// Stand-in for WebRTC's SurfaceTextureHelper, written for this project from its callers.
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;
    private final EglBase.Context sharedContext;
    private volatile boolean listening = true;
    private volatile boolean disposed;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void stopListening() {
        listening = false;
    }

    /**
     * Only clears flags here; WebRTC's helper also releases its texture and thread.
     */
    public void dispose() {
        listening = false;
        disposed = true;
    }
}
