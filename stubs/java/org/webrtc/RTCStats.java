// Stand-in for WebRTC's RTCStats, written for this project from its callers.
package org.webrtc;

import java.util.Map;

/**
 * Unlike WebRTC's RTCStats, this stub offers no getters for timestamp, type or id.
 */
public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public Map<String, Object> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        return "{ timestampUs: " + timestampUs + ", type: " + type + ", id: " + id + ", " + members + " }";
    }
}
