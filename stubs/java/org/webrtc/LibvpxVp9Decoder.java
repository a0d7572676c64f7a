// Stand-in for WebRTC's LibvpxVp9Decoder, written for this project from its callers: the software VP9
// decoder.
package org.webrtc;

public class LibvpxVp9Decoder implements VideoDecoder {
    @Override
    public String toString() {
        return "LibvpxVp9Decoder";
    }
}
