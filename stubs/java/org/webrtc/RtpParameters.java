// Stand-in for WebRTC's RtpParameters, written for this project from its callers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    /**
     * WebRTC also has MAINTAIN_FRAMERATE and MAINTAIN_RESOLUTION, which this stub lacks.
     */
    public enum DegradationPreference { DISABLED, BALANCED }

    public static class Encoding {
        public String rid;
        public boolean active;
        public double scaleResolutionDownBy;
        public Integer maxBitrateBps;
        public Integer maxFramerate;

        public Encoding(String rid, boolean active, double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }

    public DegradationPreference degradationPreference = DegradationPreference.BALANCED;
    public final List<Encoding> encodings = new ArrayList<>();
}
