// Stand-in for WebRTC's PeerConnectionFactory, written for this project from its callers: it
// keeps its settings and makes the loopback's connections, sources and tracks.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Unlike WebRTC, where initialize loads and starts the native library before any factory is built,
 * initialize here only stores the options.
 */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        private final Context applicationContext;
        private final boolean enableInternalTracer;
        private final String fieldTrials;

        private InitializationOptions(Builder b) {
            applicationContext = b.applicationContext;
            enableInternalTracer = b.enableInternalTracer;
            fieldTrials = b.fieldTrials;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer;
            private String fieldTrials = "";

            private Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {}

    public static class Builder {
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;
        private Options options;
        private AudioDeviceModule audioDeviceModule;

        private Builder() {}

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            videoEncoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            videoDecoderFactory = factory;
            return this;
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializationOptions == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(this);
        }
    }

    private static volatile InitializationOptions initializationOptions;

    public static void initialize(InitializationOptions options) {
        initializationOptions = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    final VideoEncoderFactory encoderFactory;
    final VideoDecoderFactory decoderFactory;
    private final Options options;
    private final AudioDeviceModule audioDeviceModule;
    private volatile boolean printInternalStackTraces;
    private volatile int aecDumpFd = -1;
    private volatile boolean disposed;

    private PeerConnectionFactory(Builder b) {
        encoderFactory = b.videoEncoderFactory;
        decoderFactory = b.videoDecoderFactory;
        options = b.options;
        audioDeviceModule = b.audioDeviceModule;
    }

    public void printInternalStackTraces(boolean printNativeStackTraces) {
        printInternalStackTraces = printNativeStackTraces;
    }

    /**
     * Always reports success and ignores the size limit; WebRTC's factory returns whether the
     * native dump started.
     */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        aecDumpFd = fileDescriptor;
        return true;
    }

    /**
     * After dispose this stub returns null, whereas WebRTC's factory throws IllegalStateException
     * once disposed. The source and track methods below keep working after dispose.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return disposed ? null : new PeerConnection(this, rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public void dispose() {
        disposed = true;
    }
}
