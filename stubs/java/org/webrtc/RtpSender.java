// Stand-in for WebRTC's RtpSender, written for this project from its callers: while its
// connection is connected, the frames of its video track go to the peer's receive-side track.
package org.webrtc;

import android.os.SystemClock;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class RtpSender {
    private static final AtomicLong SSRCS = new AtomicLong(10000);

    final long ssrc = SSRCS.incrementAndGet();
    final String kind;
    final String trackId;
    private volatile MediaStreamTrack track;
    private volatile VideoTrack remote;
    private volatile RtpParameters parameters = new RtpParameters();
    private int frameWidth;
    private int frameHeight;
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();
    private final VideoSink forwarder = frame -> {
        VideoTrack to = remote;
        if (to == null) return;
        count(frame);
        to.deliver(frame);
    };

    RtpSender(MediaStreamTrack track) {
        kind = kindOf(track);
        trackId = track == null ? null : track.id;
        setTrack(track, false);
    }

    static String kindOf(MediaStreamTrack track) {
        return track instanceof VideoTrack ? "video" : track instanceof AudioTrack ? "audio" : null;
    }

    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        // This stub keeps any parameters and always returns true, while WebRTC's sender checks
        // them and returns false when they are rejected.
        this.parameters = parameters;
        return true;
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && kind != null && !kind.equals(kindOf(track))) return false;
        MediaStreamTrack old;
        synchronized (this) {
            old = this.track;
            this.track = track;
        }
        if (old instanceof VideoTrack) ((VideoTrack) old).removeSink(forwarder);
        if (track instanceof VideoTrack) ((VideoTrack) track).addSink(forwarder);
        return true;
    }

    /** The peer's receive-side track, or null when not connected. */
    void sendTo(VideoTrack track) {
        remote = track;
    }

    /** Its connection is gone: nothing more is sent. */
    void detach() {
        remote = null;
        MediaStreamTrack t = track;
        if (t instanceof VideoTrack) ((VideoTrack) t).removeSink(forwarder);
    }

    private synchronized void count(VideoFrame frame) {
        frameWidth = frame.getBuffer().getWidth();
        frameHeight = frame.getBuffer().getHeight();
        frameTimes.addLast(SystemClock.uptimeMillis());
    }

    /** Size and rate (frames in the last second) of the frames carried, once there were some. */
    synchronized void putFrameStats(Map<String, Object> members) {
        long now = SystemClock.uptimeMillis();
        while (!frameTimes.isEmpty() && frameTimes.peekFirst() <= now - 1000) frameTimes.pollFirst();
        if (frameWidth == 0) return;
        members.put("frameWidth", frameWidth);
        members.put("frameHeight", frameHeight);
        members.put("framesPerSecond", (double) frameTimes.size());
    }
}
