// Stand-in for WebRTC's DataChannel, written for this project from its callers. When the
// connections connect, each channel is paired with an end on the peer; a send on one end reaches
// the other end's observer as a copy.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public int id = -1;
        public int maxRetransmits = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    final Init init;
    private final PeerConnection owner;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile DataChannel pair;

    DataChannel(String label, Init init, PeerConnection owner) {
        this.label = label;
        this.init = init;
        this.owner = owner;
    }

    /** Pairs a channel with its end on the peer and opens both. */
    static void connect(DataChannel channel, DataChannel end) {
        channel.pair = end;
        end.pair = channel;
        end.moveTo(State.OPEN);
        channel.moveTo(State.OPEN);
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * The peer's observer gets the message on the sender's thread before this returns; WebRTC
     * delivers it later on its own thread.
     */
    public boolean send(Buffer buffer) {
        DataChannel to = pair;
        if (state != State.OPEN || to == null || to.state != State.OPEN) return false;
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data.duplicate());
        copy.flip();
        owner.bytesSent.addAndGet(copy.remaining());
        to.owner.bytesReceived.addAndGet(copy.remaining());
        Observer o = to.observer;
        if (o != null) o.onMessage(new Buffer(copy, buffer.binary));
        return true;
    }

    /** Closes this end, and with it the paired one. */
    public void close() {
        DataChannel to = pair;
        if (moveTo(State.CLOSED) && to != null) to.close();
    }

    public void dispose() {
        close();
    }

    private boolean moveTo(State next) {
        synchronized (this) {
            if (state == next || state == State.CLOSED) return false;
            state = next;
        }
        Observer o = observer;
        if (o != null) o.onStateChange();
        return true;
    }
}
