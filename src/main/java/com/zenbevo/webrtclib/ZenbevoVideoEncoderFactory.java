/*
 * Builds WebRTC video encoders by combining a hardware encoder factory with the software one.
 * createEncoder prefers a hardware encoder wrapped with a software fallback. getSupportedCodecs
 * lists hardware codecs ahead of software ones. The onlySWEncoder flag limits both methods to the
 * software factory. getSupportedHWCodecs ignores that flag and lists only what the hardware
 * factory reports.
 */
package com.zenbevo.webrtclib;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.webrtc.EglBase;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoEncoderFallback;

public class ZenbevoVideoEncoderFactory implements VideoEncoderFactory {

    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    /**
     * Only the public constructor sets this; the package-private constructor leaves it false.
     */
    private boolean onlySWEncoder = false;

    public ZenbevoVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                    boolean enableH264HighProfile,  boolean onlySWEncoder) {
        this.hardwareVideoEncoderFactory =
                new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
        this.onlySWEncoder = onlySWEncoder;
    }

    /** Create encoder factory using the given hardware encoder factory. */
    ZenbevoVideoEncoderFactory(VideoEncoderFactory hardwareVideoEncoderFactory) {
        this.hardwareVideoEncoderFactory = hardwareVideoEncoderFactory;
    }


    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        final VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
        final VideoEncoder hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info);
        // Both factories have already been asked, but in software-only mode the software result is
        // returned as is, which is null when the codec is unsupported.
        if (onlySWEncoder == true) {
            return softwareEncoder;
        } else if (hardwareEncoder != null && softwareEncoder != null) {
            // Both hardware and software supported, wrap it in a software fallback
            return new VideoEncoderFallback(
                    /* fallback= */ softwareEncoder, /* primary= */ hardwareEncoder);
        } else {
            // When only one side supports the codec it is returned directly, and when neither does
            // the result is null.
            return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
        }
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();

        final List<VideoCodecInfo> hwCodes = Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs());
        // The hardware list is skipped entirely in software-only mode, so only software codecs are
        // advertised.
        if (!onlySWEncoder) {
            for (int i = 0; i < hwCodes.size(); i++) {
                final VideoCodecInfo codec = hwCodes.get(i);
                // H264 entries whose profile-level-id is anything other than 640c1f, including a
                // missing one, go in first. The addAll below then appends the remaining hardware
                // codecs. LinkedHashSet keeps equal entries once, in first-insertion order, so
                // these H264 entries stay at the front.
                if (codec.name.equalsIgnoreCase("H264") && !Objects.equals(codec.params.get("profile-level-id"), "640c1f")) {
                    supportedCodecInfos.add(codec);
                }
            }
            supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
        }
        // Software codecs always come last, after any hardware entries already in the set.
        supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }

    /**
     * Unlike getSupportedCodecs, this neither reorders H264 nor checks onlySWEncoder; the set only
     * collapses equal entries.
     */
    public VideoCodecInfo[] getSupportedHWCodecs() {
        LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();

        supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }

}
