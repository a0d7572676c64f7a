// Stand-in for WebRTC's LibvpxVp8Decoder, written for this project from its callers: the software VP8
// decoder.
package org.webrtc;

public class LibvpxVp8Decoder implements VideoDecoder {
    @Override
    public String toString() {
        return "LibvpxVp8Decoder";
    }
}
