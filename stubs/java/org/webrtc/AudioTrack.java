// Stand-in for WebRTC's AudioTrack, written for this project from its callers. No audio flows;
// the track keeps the volume it is given.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;
    private volatile double volume = 1.0;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
