// Stand-in for WebRTC's LibaomAv1Decoder, written for this project from its callers: the software AV1
// decoder.
package org.webrtc;

public class LibaomAv1Decoder implements VideoDecoder {
    @Override
    public String toString() {
        return "LibaomAv1Decoder";
    }
}
