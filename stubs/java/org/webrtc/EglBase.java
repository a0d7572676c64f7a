// Stand-in for WebRTC's EglBase, written for this project from its callers. No EGL: the context
// is a token the renderers and helpers keep.
package org.webrtc;

public class EglBase {
    public static class Context {}

    private final Context context = new Context();
    private volatile boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void detachCurrent() {}

    public void release() {
        released = true;
    }
}
