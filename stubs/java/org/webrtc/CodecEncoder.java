// Stand-in for the encoders WebRTC's encoder factories make, written for this project: it names
// its codec and whether it is hardware.
package org.webrtc;

import java.util.Objects;

final class CodecEncoder implements VideoEncoder {
    private final VideoCodecInfo codec;
    private final boolean hardware;

    private CodecEncoder(VideoCodecInfo codec, boolean hardware) {
        this.codec = codec;
        this.hardware = hardware;
    }

    /** An encoder for the supported codec of that name (for H264, of that profile), else null. */
    static VideoEncoder create(VideoCodecInfo[] supported, VideoCodecInfo wanted, boolean hardware) {
        for (VideoCodecInfo codec : supported) {
            if (codec.name.equalsIgnoreCase(wanted.name)
                    && (!"H264".equalsIgnoreCase(codec.name)
                            || Objects.equals(codec.params.get("profile-level-id"), wanted.params.get("profile-level-id")))) {
                return new CodecEncoder(codec, hardware);
            }
        }
        return null;
    }

    @Override
    public boolean isHardwareEncoder() {
        return hardware;
    }

    @Override
    public String toString() {
        return (hardware ? "HardwareEncoder " : "SoftwareEncoder ") + codec;
    }
}
