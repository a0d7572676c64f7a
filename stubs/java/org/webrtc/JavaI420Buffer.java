// Stand-in for WebRTC's JavaI420Buffer, written for this project: the I420 planes the capturers
// deliver, in direct buffers as the native renderer expects. A flat grey-level picture.
package org.webrtc;

import java.nio.ByteBuffer;

final class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final int strideUV;
    private final ByteBuffer y;
    private final ByteBuffer u;
    private final ByteBuffer v;

    JavaI420Buffer(int width, int height, byte luma) {
        this.width = width;
        this.height = height;
        strideUV = (width + 1) / 2;
        y = plane(width * height, luma);
        u = plane(strideUV * ((height + 1) / 2), (byte) 128);
        v = plane(strideUV * ((height + 1) / 2), (byte) 128);
    }

    private static ByteBuffer plane(int size, byte value) {
        ByteBuffer b = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) b.put(i, value);
        return b;
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return y.slice(); }
    @Override public ByteBuffer getDataU() { return u.slice(); }
    @Override public ByteBuffer getDataV() { return v.slice(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return strideUV; }
    @Override public int getStrideV() { return strideUV; }

    // Already I420; the planes are Java buffers that the garbage collector frees, so release has
    // nothing to give back.
    @Override public VideoFrame.I420Buffer toI420() { return this; }
    @Override public void release() {}
}
