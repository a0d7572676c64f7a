// Stand-in for WebRTC's PeerConnection, written for this project: an in-process loopback with no
// network, codecs or RTP. Each connection has a process-unique id, carried in the o= line of its
// SDP and as the foundation of its ICE candidate. Two connections connect once both hold both
// descriptions (each the other's) and each holds a candidate of the other.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An in-process loopback that connects only to another PeerConnection of the same process, found
 * through the o= id of its remote description, unlike WebRTC, which runs ICE, DTLS and RTP over
 * the network. SdpObserver and Observer callbacks run synchronously on the calling thread, where
 * WebRTC calls them later on its signaling thread, and of the Observer methods only
 * onIceCandidate, onConnectionChange, onDataChannel and onTrack are ever called.
 */
public class PeerConnection {
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onAddStream(MediaStream stream);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onConnectionChange(PeerConnectionState newState);
        void onDataChannel(DataChannel dataChannel);
        void onStandardizedIceConnectionChange(IceConnectionState newState);
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onTrack(RtpTransceiver transceiver);
        void onRenegotiationNeeded();
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum IceTransportsType { ALL, RELAY }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(List.of(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(List.copyOf(urls));
        }

        @Override
        public String toString() {
            return urls + " [" + username + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final Object LOCK = new Object();
    private static final AtomicLong IDS = new AtomicLong(1000);
    /** Connections not yet disposed, by id. */
    private static final Map<String, PeerConnection> LIVE = new HashMap<>();

    final String id = String.valueOf(IDS.incrementAndGet());
    final AtomicLong bytesSent = new AtomicLong();
    final AtomicLong bytesReceived = new AtomicLong();
    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    // All guarded by LOCK.
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<DataChannel> peerChannelEnds = new ArrayList<>();
    private final List<IceCandidate> candidates = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private IceCandidate own;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private PeerConnection peer;
    private VideoCodecInfo videoCodec;
    private int videoPayload;
    private Integer minBitrateBps;
    private Integer currentBitrateBps;
    private Integer maxBitrateBps;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
        synchronized (LOCK) {
            LIVE.put(id, this);
        }
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        return addTransceiver(track).getSender();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track) {
        return addTransceiver(track, new RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV, List.of(), List.of()));
    }

    /**
     * Adding a transceiver or a data channel never calls onRenegotiationNeeded here, unlike
     * WebRTC.
     */
    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpSender sender = new RtpSender(track);
        sender.getParameters().encodings.addAll(init.sendEncodings);
        synchronized (LOCK) {
            RtpTransceiver t = new RtpTransceiver(String.valueOf(transceivers.size()), sender, new RtpReceiver(null), init.direction);
            transceivers.add(t);
            return t;
        }
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, init, this);
        synchronized (LOCK) {
            channels.add(channel);
        }
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    /**
     * Offer and answer get the same SDP, built from this side alone, and the constraints are
     * ignored; in WebRTC an answer mirrors the sections of the remote offer.
     */
    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        String error = null, sdp = null;
        synchronized (LOCK) {
            if (state == PeerConnectionState.CLOSED) error = "PeerConnection is closed";
            else if (type == SessionDescription.Type.ANSWER && (remote == null || remote.type != SessionDescription.Type.OFFER)) error = "No remote offer to answer";
            else sdp = sdp();
        }
        if (error != null) sdpObserver.onCreateFailure(error);
        else sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
    }

    /** SDP for what this connection holds: one section per sending transceiver, one for data. */
    private String sdp() {
        StringBuilder s = new StringBuilder("v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpTransceiver t : transceivers) {
            String kind = t.getSender().kind;
            if (kind == null) continue;
            StringBuilder payloads = new StringBuilder(), attributes = new StringBuilder();
            if (kind.equals("audio")) {
                payloads.append(" 111");
                attributes.append("a=rtpmap:111 opus/48000/2\r\n");
            } else {
                VideoCodecInfo[] codecs = factory.encoderFactory == null ? new VideoCodecInfo[0] : factory.encoderFactory.getSupportedCodecs();
                for (int i = 0; i < codecs.length; i++) {
                    int pt = 96 + i;
                    payloads.append(' ').append(pt);
                    attributes.append("a=rtpmap:").append(pt).append(' ').append(codecs[i].name).append("/90000\r\n");
                    if (codecs[i].params.isEmpty()) continue;
                    StringJoiner fmtp = new StringJoiner(";");
                    codecs[i].params.forEach((k, v) -> fmtp.add(k + "=" + v));
                    attributes.append("a=fmtp:").append(pt).append(' ').append(fmtp).append("\r\n");
                }
            }
            // Every section says a=sendrecv whatever the transceiver's direction, and carries no
            // ICE credentials or DTLS fingerprint, unlike WebRTC's SDP.
            s.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF").append(payloads)
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(t.getMid()).append("\r\na=sendrecv\r\n").append(attributes);
        }
        if (!channels.isEmpty()) {
            s.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:")
                    .append(transceivers.size()).append("\r\na=sctp-port:5000\r\n");
        }
        return s.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = null;
        IceCandidate candidate = null;
        synchronized (LOCK) {
            if (state == PeerConnectionState.CLOSED) error = "PeerConnection is closed";
            else if (sdp == null) error = "No description";
            else {
                // Any description is taken without checking its type or the signaling state, and
                // one candidate is made at once instead of being gathered from the network.
                local = sdp;
                for (RtpTransceiver t : transceivers) {
                    RtpSender sender = t.getSender();
                    if ("video".equals(sender.kind) && sender.getParameters().encodings.isEmpty()) {
                        sender.getParameters().encodings.add(new RtpParameters.Encoding(null, true, 1.0));
                    }
                }
                candidate = own = candidate();
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        if (candidate != null) observer.onIceCandidate(candidate);
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = null;
        // Only an o= id is required; WebRTC parses the whole SDP and fails on malformed input.
        synchronized (LOCK) {
            if (state == PeerConnectionState.CLOSED) error = "PeerConnection is closed";
            else if (sdp == null || sdpId(sdp.description) == null) error = "Remote SDP has no o= id";
            else remote = sdp;
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Candidates are stored without parsing, even before a remote description is set, where
        // WebRTC rejects a candidate that arrives without one.
        synchronized (LOCK) {
            if (state == PeerConnectionState.CLOSED || candidate == null) return false;
            candidates.add(candidate);
        }
        connectIfReady();
        return true;
    }

    /** A loopback candidate; with RELAY only, a relay one when there is a TURN server to use. */
    private IceCandidate candidate() {
        String type = "host";
        int typePreference = 126;
        // A relay candidate comes from the mere presence of a turn: or turns: URL with a username
        // and password; WebRTC would first allocate one on the server.
        if (config.iceTransportsType == IceTransportsType.RELAY) {
            boolean turn = false;
            for (IceServer server : config.iceServers) {
                for (String url : server.urls) {
                    turn |= url.matches("turns?:.*") && !server.username.isEmpty() && !server.password.isEmpty();
                }
            }
            if (!turn) return null;
            type = "relay";
            typePreference = 0;
        }
        long priority = ((long) typePreference << 24) + (65535 << 8) + 255;
        long port = 40000 + Long.parseLong(id) % 20000;
        return new IceCandidate("0", 0, "candidate:" + id + " 1 udp " + priority + " 127.0.0.1 " + port + " typ " + type);
    }

    private static String foundation(IceCandidate candidate) {
        String first = candidate.sdp.split(" ")[0];
        return first.substring(first.indexOf(':') + 1);
    }

    private static String sdpId(String sdp) {
        if (sdp == null) return null;
        for (String line : sdp.split("\r?\n")) {
            String[] fields = line.trim().split("\\s+");
            if (line.startsWith("o=")) return fields.length > 1 ? fields[1] : null;
        }
        return null;
    }

    /** Payload type and codec of the first payload of the first video section, or null. */
    private static Map.Entry<Integer, VideoCodecInfo> firstVideoCodec(String sdp) {
        String pt = null, name = null;
        Map<String, String> params = new LinkedHashMap<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (pt != null) break;
                String[] fields = line.trim().split("\\s+");
                if (line.startsWith("m=video") && fields.length > 3) pt = fields[3];
            } else if (pt != null && line.startsWith("a=rtpmap:" + pt + " ")) {
                name = line.substring(line.indexOf(' ') + 1).split("/")[0];
            } else if (pt != null && line.startsWith("a=fmtp:" + pt + " ")) {
                for (String kv : line.substring(line.indexOf(' ') + 1).split(";")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) params.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
                }
            }
        }
        return name == null ? null : Map.entry(Integer.parseInt(pt), new VideoCodecInfo(name, params));
    }

    private boolean ready() {
        return local != null && remote != null && (state == PeerConnectionState.NEW || state == PeerConnectionState.DISCONNECTED);
    }

    private boolean holdsCandidateOf(String peerId) {
        for (IceCandidate c : candidates) if (foundation(c).equals(peerId)) return true;
        return false;
    }

    private void connectIfReady() {
        PeerConnection p;
        SessionDescription offer;
        synchronized (LOCK) {
            p = remote == null ? null : LIVE.get(sdpId(remote.description));
            if (p == null || p == this || !ready() || !p.ready() || local.type == p.local.type
                    || !id.equals(sdpId(p.remote.description)) || !holdsCandidateOf(p.id) || !p.holdsCandidateOf(id)) {
                return;
            }
            // Both sides pass through CONNECTING to CONNECTED within this one call, with no ICE
            // checks or DTLS handshake in between.
            state = p.state = PeerConnectionState.CONNECTING;
            peer = p;
            p.peer = this;
            offer = local.type == SessionDescription.Type.OFFER ? local : remote;
        }
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        p.observer.onConnectionChange(PeerConnectionState.CONNECTING);
        Map.Entry<Integer, VideoCodecInfo> codec = firstVideoCodec(offer.description);
        negotiate(codec);
        p.negotiate(codec);
        link(p);
        p.link(this);
        boolean mine, theirs;
        synchronized (LOCK) {
            mine = state == PeerConnectionState.CONNECTING;
            theirs = p.state == PeerConnectionState.CONNECTING;
            if (mine) state = PeerConnectionState.CONNECTED;
            if (theirs) p.state = PeerConnectionState.CONNECTED;
        }
        if (mine) observer.onConnectionChange(PeerConnectionState.CONNECTED);
        if (theirs) p.observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** The factory makes an encoder and a decoder for the video codec of the offer. */
    private void negotiate(Map.Entry<Integer, VideoCodecInfo> codec) {
        synchronized (LOCK) {
            videoCodec = codec == null ? null : codec.getValue();
            videoPayload = codec == null ? 0 : codec.getKey();
        }
        if (codec == null) return;
        if (factory.encoderFactory != null) factory.encoderFactory.createEncoder(codec.getValue());
        if (factory.decoderFactory != null) factory.decoderFactory.createDecoder(codec.getValue());
    }

    /** Gives the peer an end of each of this side's channels and a track for each sender. */
    private void link(PeerConnection to) {
        List<DataChannel> mine;
        List<RtpTransceiver> sending;
        synchronized (LOCK) {
            mine = new ArrayList<>(channels);
            sending = new ArrayList<>(transceivers);
        }
        for (DataChannel channel : mine) {
            DataChannel end = new DataChannel(channel.label(), channel.init, to);
            synchronized (LOCK) {
                to.peerChannelEnds.add(end);
            }
            DataChannel.connect(channel, end);
            to.observer.onDataChannel(end);
        }
        for (RtpTransceiver t : sending) {
            RtpSender sender = t.getSender();
            MediaStreamTrack track = "video".equals(sender.kind) ? new VideoTrack(sender.trackId)
                    : "audio".equals(sender.kind) ? new AudioTrack(sender.trackId, null) : null;
            if (track == null) continue;
            if (track instanceof VideoTrack) sender.sendTo((VideoTrack) track);
            to.observer.onTrack(new RtpTransceiver(t.getMid(), new RtpSender(null), new RtpReceiver(track),
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        }
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        long timestampUs = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        synchronized (LOCK) {
            PeerConnection p = peer;
            IceCandidate theirs = null;
            if (p != null) for (IceCandidate c : candidates) if (foundation(c).equals(p.id)) theirs = c;
            // Until connected the report is empty, unlike WebRTC, whose report always holds a
            // peer-connection entry.
            if (state == PeerConnectionState.CONNECTED && theirs != null && own != null) {
                String localId = "RTCIceCandidate_" + id, remoteId = "RTCIceCandidate_" + p.id;
                String pairId = "RTCIceCandidatePair_" + id + "_" + p.id;
                put(stats, timestampUs, "RTCTransport_0_1", "transport", "selectedCandidatePairId", pairId);
                // availableOutgoingBitrate is the max last given to setBitrate, not a bandwidth
                // estimate as in WebRTC.
                put(stats, timestampUs, pairId, "candidate-pair", "localCandidateId", localId, "remoteCandidateId", remoteId,
                        "bytesSent", bytesSent.get(), "bytesReceived", bytesReceived.get(), "availableOutgoingBitrate", maxBitrateBps);
                putCandidate(stats, timestampUs, localId, "local-candidate", own);
                putCandidate(stats, timestampUs, remoteId, "remote-candidate", theirs);
                putRtp(stats, timestampUs, "Outbound", transceivers);
                putRtp(stats, timestampUs, "Inbound", p.transceivers);
            }
        }
        callback.onStatsDelivered(new RTCStatsReport(timestampUs, stats));
    }

    /** Adds an entry whose members are the given key, value pairs that have a value. */
    private static Map<String, Object> put(Map<String, RTCStats> stats, long timestampUs, String id, String type, Object... keyValues) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) members.put((String) keyValues[i], keyValues[i + 1]);
        }
        stats.put(id, new RTCStats(timestampUs, type, id, members));
        return members;
    }

    private static void putCandidate(Map<String, RTCStats> stats, long timestampUs, String id, String type, IceCandidate c) {
        String[] f = c.sdp.split(" ");
        put(stats, timestampUs, id, type, "candidateType", f.length > 7 ? f[7] : null, "ip", f.length > 4 ? f[4] : null,
                "port", f.length > 5 ? f[5] : null, "protocol", f.length > 2 ? f[2] : null, "networkType", "loopback");
    }

    /** One RTP stream entry per sender of the list, and its codec entry. */
    private void putRtp(Map<String, RTCStats> stats, long timestampUs, String direction, List<RtpTransceiver> list) {
        for (RtpTransceiver t : list) {
            RtpSender sender = t.getSender();
            if (sender.kind == null) continue;
            boolean video = sender.kind.equals("video");
            int pt = video ? videoPayload : 111;
            String codecId = video && videoCodec == null ? null : "RTCCodec_" + t.getMid() + "_" + direction + "_" + pt;
            Map<String, Object> members = put(stats, timestampUs,
                    "RTC" + direction + "RTP" + (video ? "Video" : "Audio") + "Stream_" + sender.ssrc,
                    direction.toLowerCase(Locale.ROOT) + "-rtp", "ssrc", sender.ssrc, "kind", sender.kind, "codecId", codecId);
            if (video) sender.putFrameStats(members);
            if (codecId != null) {
                put(stats, timestampUs, codecId, "codec", "payloadType", pt,
                        "mimeType", video ? "video/" + videoCodec.name : "audio/opus", "clockRate", video ? 90000 : 48000);
            }
        }
    }

    /**
     * The bitrates are only stored for getStats; nothing is encoded, so they limit nothing.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        synchronized (LOCK) {
            minBitrateBps = min;
            currentBitrateBps = current;
            maxBitrateBps = max;
        }
        return true;
    }

    public PeerConnectionState connectionState() {
        synchronized (LOCK) {
            return state;
        }
    }

    /** Closes the connection and its channels; a connected peer is told it is disconnected. */
    public void dispose() {
        PeerConnection p;
        List<DataChannel> all = new ArrayList<>();
        List<RtpTransceiver> mine, theirs = List.of();
        synchronized (LOCK) {
            if (state == PeerConnectionState.CLOSED) return;
            state = PeerConnectionState.CLOSED;
            LIVE.remove(id);
            p = peer;
            peer = null;
            all.addAll(channels);
            all.addAll(peerChannelEnds);
            mine = new ArrayList<>(transceivers);
            if (p != null) {
                p.peer = null;
                theirs = new ArrayList<>(p.transceivers);
                if (p.state == PeerConnectionState.CONNECTING || p.state == PeerConnectionState.CONNECTED) {
                    p.state = PeerConnectionState.DISCONNECTED;
                } else {
                    p = null;
                }
            }
        }
        for (RtpTransceiver t : mine) t.getSender().detach();
        for (RtpTransceiver t : theirs) t.getSender().sendTo(null);
        for (DataChannel channel : all) channel.close();
        // The peer is told DISCONNECTED at once, whereas a real peer notices only when its ICE
        // checks stop getting answers.
        if (p != null) p.observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
    }
}
