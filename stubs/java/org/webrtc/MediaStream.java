// Stand-in for WebRTC's MediaStream, written for this project from its callers. The loopback
// reports tracks through onTrack, so no stream is ever filled.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
