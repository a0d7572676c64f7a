// Stand-in for WebRTC's SurfaceViewRenderer, written for this project from its callers: a
// SurfaceView that takes frames and reports the first one and size changes to its events.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public interface RendererEvents {
        void onFirstFrameRendered();
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    private volatile EglBase.Context eglContext;
    private volatile RendererEvents events;
    private volatile boolean mirror;
    private volatile boolean hardwareScaler;
    private int frames;
    private int width;
    private int height;
    private int rotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
        eglContext = sharedContext;
        events = rendererEvents;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    /**
     * Unlike WebRTC's renderer, nothing is drawn: each frame only updates the counters and fires
     * the events. Mirror and hardware-scaler settings are stored but never applied.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        if (eglContext == null) return;
        int w = frame.getBuffer().getWidth(), h = frame.getBuffer().getHeight(), r = frame.getRotation();
        boolean first, changed;
        synchronized (this) {
            first = frames++ == 0;
            changed = first || w != width || h != height || r != rotation;
            width = w;
            height = h;
            rotation = r;
        }
        RendererEvents e = events;
        if (e == null) return;
        if (first) e.onFirstFrameRendered();
        if (changed) e.onFrameResolutionChanged(w, h, r);
    }
}
