// Stand-in for WebRTC's DefaultVideoDecoderFactory, written for this project from its callers: a
// device with hardware VP8 and H264 decoders and software VP8, VP9 and AV1 ones.
package org.webrtc;

import java.util.Locale;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * Never read here; WebRTC's hardware decoders use it.
     */
    private final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecType) {
        switch (codecType.name.toUpperCase(Locale.ROOT)) {
            case "VP8": return new VideoDecoderFallback(new LibvpxVp8Decoder(), new HardwareDecoder(codecType));
            case "H264": return new HardwareDecoder(codecType);
            case "VP9": return new LibvpxVp9Decoder();
            case "AV1": return new LibaomAv1Decoder();
            default: return null;
        }
    }

    private static final class HardwareDecoder implements VideoDecoder {
        private final VideoCodecInfo codec;

        HardwareDecoder(VideoCodecInfo codec) {
            this.codec = codec;
        }

        @Override
        public String toString() {
            return "HardwareDecoder " + codec;
        }
    }
}
