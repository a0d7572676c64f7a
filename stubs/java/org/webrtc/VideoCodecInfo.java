// Stand-in for WebRTC's VideoCodecInfo, written for this project from its callers: a codec name
// and its format parameters, compared by both.
package org.webrtc;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VideoCodecInfo
                && name.equalsIgnoreCase(((VideoCodecInfo) other).name)
                && params.equals(((VideoCodecInfo) other).params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name.toUpperCase(Locale.ROOT), params);
    }

    @Override
    public String toString() {
        return "VideoCodec{" + name + " " + params + "}";
    }
}
