/*
 * Acts as a video sink for one target and reports through callbacks on the first frame and on any
 * change in width, height or rotation. It converts each frame to I420 and hands its Y, U and V
 * planes with their strides to UnityPlugin.setFrame. Calling reset() clears the tracking, so the
 * next frame again counts as both first and changed.
 */
package com.zenbevo.webrtclib

import android.util.Size
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class UnityPluginRender(
    private val targetId: String,
    private val isSelf: Boolean,
    private val onFirstFrameRendered: (targetId: String, isSelf: Boolean) -> Unit,
    private val onFrameResolutionChanged: (targetId: String, isSelf: Boolean, width: Int, height: Int, rotation: Int) -> Unit
) : VideoSink {
    private var isFirst = true
    private var vdoSize: Size = Size(0, 0)
    /**
     * A size of 0x0 and a rotation of -1, which VideoFrame never reports, make sure the first
     * frame after construction or reset() fires onFrameResolutionChanged.
     */
    private var vdoRotation: Int = -1

    /**
     * Resets first-frame and resolution tracking.
     * */
    fun reset() {
        isFirst = true
        vdoSize = Size(0, 0)
        vdoRotation = -1
    }

    override fun onFrame(frame: VideoFrame?) {
        if (frame != null) {
            if (isFirst) {
                onFirstFrameRendered.invoke(targetId, isSelf)
                isFirst = false
            }
            val isChanged = vdoSize.width != frame.buffer.width || vdoSize.height != frame.buffer.height || vdoRotation != frame.rotation
            if (isChanged) {
                vdoSize = Size(frame.buffer.width, frame.buffer.height)
                vdoRotation = frame.rotation
                onFrameResolutionChanged.invoke(targetId, isSelf, vdoSize.width, vdoSize.height, vdoRotation)
            }
            // toI420 returns a separate I420 buffer that this method owns and releases at the end,
            // so the plane buffers passed to setFrame are valid only during that call.
            val buffer = frame.buffer.toI420()

            if (buffer != null) {
                UnityPlugin.setFrame(
                    targetId,
                    buffer.width,
                    buffer.height,
                    buffer.dataY,
                    buffer.strideY,
                    buffer.dataU,
                    buffer.strideU,
                    buffer.dataV,
                    buffer.strideV,
                    frame.rotation,
                    isSelf
                )
            }
            buffer?.release()
        }
    }
}
