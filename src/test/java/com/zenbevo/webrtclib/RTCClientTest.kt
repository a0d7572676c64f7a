/*
 * Tests RTCClient directly, without the plugin. It switches between camera and screen capture and
 * counts the frames delivered in each second of looper time. It also reorders an offer's video
 * payloads for a preferred codec and checks that SdpTransform writes back exactly what it parsed.
 */
package com.zenbevo.webrtclib

import android.content.Intent
import android.os.Looper
import com.zenbevo.webrtclib.sdptransform.SdpTransform
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink

class RTCClientTest : PluginCalls() {
    /**
     * The sample has an audio section, a video section with VP8 and two H264 entries, and a data
     * channel section. Its empty last element makes the joined text end in CRLF.
     */
    private val sdp = listOf("v=0", "o=- 1 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111", "a=mid:0", "a=rtpmap:111 opus/48000/2",
        "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98", "a=mid:1", "a=rtpmap:96 VP8/90000",
        "a=rtpmap:97 H264/90000", "a=fmtp:97 level-asymmetry-allowed=1;profile-level-id=640c1f",
        "a=rtpmap:98 H264/90000", "a=fmtp:98 profile-level-id=42e01f",
        "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "a=mid:2", "").joinToString("\r\n")

    /** A view that keeps the EGL context it is initialised with. */
    private class View : SurfaceViewRenderer(RuntimeEnvironment.getApplication()) {
        var egl: EglBase.Context? = null
        // Only records the context, so no real EGL set-up takes place.
        override fun init(sharedContext: EglBase.Context?, rendererEvents: RendererEvents?) { egl = sharedContext }
    }

    @Test fun cameraAndScreenTakeTurns() {
        // At videoFps 5 the camera delivers 5 frames in a second of looper time, while screen
        // capture delivers 30.
        val client = RTCClient(app).apply { videoFps = 5 }
        var frames = 0
        // Resets the counter and runs the looper for one second of its clock.
        fun framesInASecond(): Int { frames = 0; idleFor(1000); return frames }
        val view = View()
        assertTrue(client.setupScreenCapture(Intent()))
        // Switching to the screen is refused until the camera has started.
        assertFalse(client.changeScreenCapture(view))
        client.startLocalVideoCapture(app, VideoSink { frames++ })
        assertTrue(client.isLocalCameraEnabled())
        assertEquals(5, framesInASecond())
        assertTrue(client.changeScreenCapture(view))
        assertEquals(30, framesInASecond())
        assertTrue(client.changeScreenCapture(view))
        assertEquals(30, framesInASecond())
        client.stopLocalVideoCapture()
        assertFalse(client.isLocalCameraEnabled())
        // Once capture is stopped, no frames arrive at all.
        assertEquals(0, framesInASecond())
        client.initSurfaceView(view, true)
        assertNotNull(view.egl)
        assertTrue(client.changeScreenCapture(view))
        client.release()
        // After release, nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        // After release, initSurfaceView leaves a new view without a context.
        assertNull(View().also { client.initSurfaceView(it) }.egl)
    }

    @Test fun preferCodecTellsH264FromH264HighAndLeavesACodecTheOfferLacks() {
        val client = RTCClient(app)
        // "H264" moves payload 98 to the front and "H264-H" moves 97. A codec the offer lacks
        // returns the SDP unchanged.
        assertEquals(sdp.replace(" 96 97 98\r", " 98 96 97\r"), client.setPreferCodec(sdp, "H264"))
        assertEquals(sdp.replace(" 96 97 98\r", " 97 96 98\r"), client.setPreferCodec(sdp, "H264-H"))
        assertEquals(sdp, client.setPreferCodec(sdp, "AV1"))
    }

    @Test fun sdpTransformWritesBackWhatItParsed() {
        val session = SdpTransform().parse(sdp)
        assertEquals(listOf("audio" to "111", "video" to "96 97 98", "application" to "webrtc-datachannel"),
            session.media.map { it.type to it.payloads })
        assertEquals(sdp, SdpTransform().write(session))
        // Input with LF-only line ends is written back with CRLF.
        assertEquals(sdp, SdpTransform().write(SdpTransform().parse(sdp.replace("\r\n", "\n"))))
    }
}
