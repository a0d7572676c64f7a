// Stand-in for the capture loop of WebRTC's capturers, written for this project: from startCapture
// until stopCapture it delivers I420 frames of the requested size to the observer at the requested
// rate, posted on the main looper.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Delivers synthetic flat-grey I420 frames on the main looper and ignores the helper and context
 * given to initialize, unlike WebRTC's capturers, which capture real camera or screen frames
 * through the helper.
 */
abstract class LooperCapturer implements VideoCapturer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile CapturerObserver observer;
    private int width;
    private int height;
    private int fps;
    private boolean running;
    private long startMs;
    private long count;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int w, h;
            long n;
            synchronized (LooperCapturer.this) {
                if (!running) return;
                w = width;
                h = height;
                n = count++;
                handler.postDelayed(this, Math.max(0, startMs + (count + 1) * 1000 / fps - SystemClock.uptimeMillis()));
            }
            CapturerObserver o = observer;
            if (o != null) o.onFrameCaptured(new VideoFrame(new JavaI420Buffer(w, h, (byte) (16 + n % 220)), 0));
        }
    };

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        fps = Math.max(1, framerate);
        startMs = SystemClock.uptimeMillis();
        count = 0;
        if (running) return;
        running = true;
        handler.postDelayed(tick, 1000 / fps);
    }

    @Override
    public synchronized void stopCapture() {
        running = false;
        handler.removeCallbacks(tick);
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
