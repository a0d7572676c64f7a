// Stand-in for WebRTC's RtpTransceiver, written for this project from its callers.
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
    /**
     * WebRTC's SEND_ONLY, INACTIVE and STOPPED directions are absent here.
     */
    public enum RtpTransceiverDirection { SEND_RECV, RECV_ONLY }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;
        final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = streamIds;
            this.sendEncodings = sendEncodings;
        }
    }

    private final String mid;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private volatile RtpTransceiverDirection direction;

    RtpTransceiver(String mid, RtpSender sender, RtpReceiver receiver, RtpTransceiverDirection direction) {
        this.mid = mid;
        this.sender = sender;
        this.receiver = receiver;
        this.direction = direction;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    /**
     * Always returns true here, where WebRTC returns the native call's result.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }
}
