// Stand-in for WebRTC's VideoTrack, written for this project from its callers: it passes the
// frames it is given to its sinks while it is enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        // A null sink is added here, while WebRTC throws.
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (!enabled || disposed) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }
}
