// Stand-in for WebRTC's RTCStatsCollectorCallback, written for this project from its callers.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
