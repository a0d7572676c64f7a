// Stand-in for WebRTC's VideoSource, written for this project from its callers: frames given to
// its capturer observer go to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final boolean isScreencast;
    private volatile boolean disposed;
    private final CapturerObserver capturerObserver = frame -> {
        if (!disposed) for (VideoTrack track : tracks) track.deliver(frame);
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        disposed = true;
    }
}
