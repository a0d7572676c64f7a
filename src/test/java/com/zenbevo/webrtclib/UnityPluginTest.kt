/*
 * Drives UnityPlugin as the game would, with PluginCalls peers calling each other inside one
 * process. It covers set-up and global parameters, ICE servers and forced TURN relay, the camera,
 * calls, remote volume, chat and data, codec choice, encoding and bandwidth controls, stats, the
 * JSON log, closing, and the toast. Many tests begin with call, so the offer, answer and
 * candidates have already been passed along when the first assertion runs. Stats and frame
 * callbacks need idleFor to move the looper's clock.
 */
package com.zenbevo.webrtclib

import android.os.Build
import android.os.Process
import android.provider.Settings
import com.unity3d.player.UnityPlayer
import com.zenbevo.MJS.BuildConfig
import com.zenbevo.webrtclib.model.ConnectionState.CONNECTED
import com.zenbevo.webrtclib.model.ConnectionState.NEW
import com.zenbevo.webrtclib.utils.Log
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.webrtc.RtpParameters.DegradationPreference

class UnityPluginTest : PluginCalls() {
    /**
     * Takes the text between "encode: " and "fps\n" in the last stats line, such as "320x240,0.0".
     */
    private fun Peer.sendingFps() = stats.last().substringAfter("encode: ").substringBefore("fps\n")
    /**
     * For each stats line, takes the value that follows "<what>(bps): ", up to the end of that
     * line.
     */
    private fun List<String>.bytes(what: String) = map { it.substringAfter("$what(bps): ").substringBefore("\n") }

    @Test fun pluginSetUp() {
        val alice = peer("alice")
        // Log info and default encoding parameters are set before init(true), which runs off the
        // main thread.
        alice.plugin.setLogInfo("project-7", "uid-7")
        alice.plugin.setDefaultEncodingParameters(800, 15)
        offMain { alice.plugin.init(true) }
        // init(true) reports three encoders, without the H264 entries that init(false) reports in
        // codecs.
        assertEquals(listOf("VP8", "VP9", "AV1"), alice.plugin.getSupportedEncoders())
        // With the audio track turned off before the offer, the offer has no m=audio section.
        alice.plugin.setGlobalParameter("SUPPORT_AUDIO_TRACK", false)
        assertFalse(alice.plugin.getGlobalParameter("SUPPORT_AUDIO_TRACK"))
        assertTrue(alice.plugin.getGlobalParameter("SUPPORT_VIDEO_TRACK"))

        val bob = peer("bob")
        alice.plugin.offer("bob")
        val offer = alice.offers.getValue("bob")
        assertTrue(offer.contains("a=rtpmap:96 VP8/90000") && !offer.contains("m=audio"))
        val encoding = alice.plugin.connection("bob").localVideoSender!!.parameters.encodings.single()
        // 800 given as the bitrate comes out as 800_000 bps on the sender; the framerate stays 15.
        assertEquals(listOf(800_000, 15), listOf(encoding.maxBitrateBps, encoding.maxFramerate))
        // Every log line written so far carries the project and uid set before init.
        assertTrue(log().isNotEmpty() && log().all { it["ProjectId"].asString == "project-7" && it["Uid"].asString == "uid-7" })
        offMain { alice.plugin.release() }
        // Once the caller releases its plugin, the callee sees DISCONNECTED after CONNECTING and
        // CONNECTED.
        assertEquals(listOf("CONNECTING", "CONNECTED", "DISCONNECTED"), bob.states("alice"))
    }

    @Test fun turnServerWithCredentials() {
        val (alice, bob) = call("alice", "bob") { it.plugin.setIceServers(TURN); it.plugin.forceToUseTURNServer(true) }
        assertEquals(CONNECTED, alice.plugin.getConnectionState("bob"))
        // With TURN forced, each side gathers exactly one candidate, and it is a relay one.
        for (p in listOf(alice, bob)) assertTrue(p.events.single { it.startsWith("candidate") }.endsWith(" typ relay"))
        // The credential from TURN never appears in the log file.
        assertFalse(logFile().readText().contains("s3cret"))
    }

    @Test fun iceServersWithoutCredentialsGiveNoRelayAndAnEmptyListKeepsTheServers() {
        val (alice) = call("alice", "bob") {
            it.plugin.setIceServers("""{"iceServers":[{"urls":"turn:turn.example.org:3478"}]}""")
            it.plugin.forceToUseTURNServer(true)
        }
        // Without a username and credential, forced TURN gives no candidates and no state changes,
        // so the caller records only its own offer.
        assertEquals(listOf("offer bob"), alice.events)
        val (carol) = call("carol", "dave") {
            it.plugin.setIceServers(TURN)
            // An empty server list after TURN keeps the earlier servers, so carol still gets a
            // relay candidate and connects.
            it.plugin.setIceServers("""{"iceServers":[]}""")
            it.plugin.forceToUseTURNServer(true)
        }
        assertTrue(carol.events.single { it.startsWith("candidate") }.endsWith(" typ relay"))
        assertEquals(CONNECTED, carol.plugin.getConnectionState("dave"))
    }

    @Test fun camera() {
        val alice = peer("alice")
        alice.plugin.startCamera(320, 240, 10)
        idleFor(100)
        // The local preview reports its first frame and then its size: target "local", self true,
        // rotation 0.
        assertEquals(listOf("first frame local true", "size local true 320x240 0"), alice.events)
        alice.plugin.switchCamera()
        alice.plugin.stopCamera()
        alice.plugin.startCamera(160, 120, 10)
        idleFor(100)
        // The first two events are skipped. A camera switch reports front false, and a restart at
        // a new size reports the new size but no second first frame.
        assertEquals(listOf("front false", "size local true 160x120 0"), alice.events.drop(2))
    }

    @Test fun callBetweenTwoUsers() {
        val (alice, bob) = call("alice", "bob")
        assertTrue("offer bob" in alice.events && "answer alice" in bob.events)
        for ((me, other) in listOf(alice to "bob", bob to "alice")) {
            // Each side has sent at least one candidate, and each candidate line starts with
            // "candidate:".
            assertTrue(me.events.any { it.startsWith("candidate $other candidate:") })
            // Each side reports exactly CONNECTING and then CONNECTED for the other.
            assertEquals(listOf("CONNECTING", "CONNECTED"), me.states(other))
            assertEquals(CONNECTED, me.plugin.getConnectionState(other))
        }
    }

    @Test fun remoteMedia() {
        val (alice, bob) = call("alice", "bob")
        alice.plugin.startCamera(320, 240, 10)
        idleFor(100)
        // Once the caller's camera runs, the callee gets the stream, the first remote frame with
        // self false, and its size.
        assertTrue(bob.events.containsAll(listOf("stream alice", "first frame alice false", "size alice false 320x240 0")))
        bob.plugin.setRemoteVolume("alice", 5.0)
        bob.plugin.setRemoteVolume("carol", 5.0)
        // Setting the volume for a connected user logs nothing, while an unknown user logs one
        // error.
        assertEquals(listOf("setRemoteVolume failed: no target user"), errors())
    }

    @Test fun remoteVolumeMustLieWithin0To10() {
        val (_, bob) = call("alice", "bob")
        // Each pair is a volume and the number of errors it must log. 0 and 10 are accepted, and
        // -0.5 and 10.5 are refused; the volume serves as the assertion message.
        for ((volume, refused) in listOf(0.0 to 0, 10.0 to 0, -0.5 to 1, 10.5 to 1)) {
            val before = errors().size
            bob.plugin.setRemoteVolume("alice", volume)
            assertEquals("$volume", List(refused) { "setRemoteVolume failed: volume value invalid" }, errors().drop(before))
        }
    }

    @Test fun chatAndData() {
        val (alice, bob, carol) = call("alice", "bob", "carol")
        assertTrue(alice.plugin.sendMsg("bob", "hi bob"))
        assertTrue(bob.plugin.sendData("alice", "pong".toByteArray()))
        // Both the message and the data are already recorded on the receiving side when send
        // returns, with no waiting.
        assertEquals(listOf("msg alice hi bob", "data bob pong"), listOf(bob.events.last(), alice.events.last()))
        assertTrue(alice.plugin.sendDataAll("all".toByteArray()))
        // Broadcast data is waited for on both receivers, for up to 10 s.
        waitFor { listOf(bob, carol).all { "data alice all" in it.events }.takeIf { it } }
        // Sending to a user with no connection returns false.
        assertFalse(alice.plugin.sendMsg("dave", "nobody"))
    }

    @Test fun codecs() {
        val (alice) = call("alice", "bob") {
            // Under init(false) five encoders are listed, three of them hardware, and VP9 is
            // accepted as the preference before the offer.
            assertEquals(listOf("H264", "VP8", "H264-H", "VP9", "AV1"), it.plugin.getSupportedEncoders())
            assertEquals(listOf("VP8", "H264-H", "H264"), it.plugin.getSupportedHWEncoders())
            assertTrue(it.plugin.setPreferEncoder("VP9"))
        }
        // The preference moves VP9's payload 99 to the front of the video line: 99 96 97 98 100.
        assertTrue(alice.offers.getValue("bob").contains("m=video 9 UDP/TLS/RTP/SAVPF 99 96 97 98 100\r\n"))
        idleFor(1000)
        // One second of looper time gives exactly one stats line, and it reports VP9 as software.
        assertTrue(alice.stats.single().contains("audio/opus | video/VP9(SW)"))
    }

    @Test fun preferEncoderRefusedForAnUnknownCodecAndOnceConnected() {
        // An encoder that is not listed is refused. Once connected, even VP9 is refused, and a new
        // offer to carol keeps the default order 96 to 100.
        val (alice) = call("alice", "bob") { assertFalse(it.plugin.setPreferEncoder("H265")) }
        assertFalse(alice.plugin.setPreferEncoder("VP9"))
        peer("carol")
        alice.plugin.offer("carol")
        assertTrue(alice.offers.getValue("carol").contains("SAVPF 96 97 98 99 100\r\n"))
    }

    @Test fun mediaControls() {
        // No call yet: these controls are set before any connection exists.
        val (alice, _) = listOf(peer("alice"), peer("bob"))
        alice.plugin.disableDegradation(true)
        // Both setters return false without a connection, yet the offer below still carries 500 as
        // 500_000 bps and 12 fps.
        assertFalse(alice.plugin.setVideoEncodingMaxBitrate("bob", 500))
        assertFalse(alice.plugin.setVideoEncodingFramerate("bob", 12))
        alice.plugin.offer("bob")
        alice.plugin.connection("bob").localVideoSender!!.parameters.run {
            assertEquals(DegradationPreference.DISABLED, degradationPreference)
            assertEquals(listOf(500_000, 12), listOf(encodings.single().maxBitrateBps, encodings.single().maxFramerate))
        }
        // The last argument, 1000, shows up in the stats as availableOutgoingBitrate 1000000.
        assertTrue(alice.plugin.setConnectionBandwidth("bob", 100, 300, 1000))
        alice.plugin.startCamera(320, 240, 10)
        idleFor(1000)
        assertTrue(alice.stats.last().contains("availableOutgoingBitrate: 1000000\n"))
        // After each control and a second of looper time, the sending rate is above zero only
        // while video flows. Turning video off stops it, turning it back on resumes it, and
        // stopping the push to bob stops it again.
        for ((control, sending) in listOf({ alice.plugin.enableVideo(false) } to false, { alice.plugin.enableVideo(true) } to true,
                { alice.plugin.disablePushStream("bob", true) } to false)) {
            assertTrue(control())
            idleFor(1000)
            assertTrue(alice.sendingFps().matches(Regex(if (sending) "320x240,[1-9].*" else "320x240,0.0")))
        }
        assertTrue(alice.plugin.enableAudio(false))
        // Stopping the push to a user with no connection returns false.
        assertFalse(alice.plugin.disablePushStream("carol", true))
    }

    @Test fun stats() {
        val (alice, bob) = call("alice", "bob")
        // The Connection event for bob holds the codecs in Param2 and the local and remote
        // candidate types in Param3.
        val event = waitFor { log().firstOrNull { it["EventType"].asString == "Connection" && it["Param1"]?.asString == "uid=bob" } }
        assertEquals("encode: audio/opus | video/H264(HW)\ndecode:audio/opus | video/H264(SYS)", event["Param2"].asString)
        assertEquals("type(l/r): host, host\n", event["Param3"].asString)
        idleFor(3000)
        // Three seconds give three stats lines for bob, one per second.
        assertEquals(3, alice.stats.count { it.startsWith("bob encode:") })
        bob.plugin.closeAllPeerConnection()
        idleFor(2000)
        // After bob closes all connections, alice's stats stop, so the total stays at 3.
        assertEquals(3, alice.stats.size)
    }

    @Test fun statsReportTheBytesMovedSinceThePreviousTick() {
        val (alice, bob) = call("alice", "bob")
        idleFor(1000)
        assertTrue(alice.plugin.sendData("bob", ByteArray(100)))
        idleFor(2000)
        // The 100 bytes sent after the first tick show as 800 in the second tick (100 bytes × 8
        // bits over one second). The ticks before and after show 0, so each tick reports only what
        // moved since the previous one.
        assertEquals(listOf("0", "800", "0"), alice.stats.bytes("bytesSent"))
        assertEquals(listOf("0", "800", "0"), bob.stats.bytes("bytesReceived"))
    }

    @Test fun errorsAndEventsReachTheLog() {
        val alice = peer("alice")
        // An answer with no connection logs an exception as the last line; the first line is the
        // INFO event for the new client.
        alice.plugin.answer("bob")
        val lines = log().map { listOf("EventType", "Severity", "Param1", "Param2").map { k -> it[k]?.asString } }
        assertEquals(listOf("Call", "INFO", "new RTCClient", null), lines.first())
        assertEquals(listOf("Exception", "ERROR", "RTCClient", "answer but no target user connection!!!"), lines.last())
    }

    @Test fun aLogLineCarriesEveryLogEventField() {
        // ANDROID_ID is set before the peer is created, so the log picks it up. The Log.e call
        // before any client is dropped because there is no file yet.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-9")
        Log.e("Early", "before any client")
        val alice = peer("alice")
        alice.plugin.setLogInfo("project-7", "uid-7")
        alice.plugin.setIceServers(TURN)
        Log.event("Test", "WARN", "p1", "p2", "p3", "p4", "p5")
        val line = log().last().entrySet().associate { it.key to it.value.asString }
        assertEquals(mapOf("ProjectId" to "project-7", "LibraryVersion" to BuildConfig.VERSION_NAME, "Severity" to "WARN",
            "Platform" to "Android", "Model" to Build.MODEL, "OsVersion" to Build.VERSION.RELEASE, "DeviceId" to "device-9",
            "Uid" to "uid-7", "EventType" to "Test", "Param1" to "p1", "Param2" to "p2", "Param3" to "p3", "Param4" to "p4",
            "Param5" to "p5"), line - "EventTime")
        // EventTime parses with the same pattern that wrote it and falls within the last minute.
        val time = OffsetDateTime.parse(line["EventTime"], DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"))
        assertTrue(time.isAfter(OffsetDateTime.now().minusMinutes(1)))
        assertFalse(logFile().readText().let { it.contains("before any client") || it.contains("s3cret") })
    }

    @Test fun anAnswerOnAConnectedCallIsDropped() {
        val (alice) = call("alice", "bob")
        // An answer on a connected call is refused and logged, and the state stays CONNECTED.
        alice.plugin.addRemoteSDP("bob", "answer", "v=0")
        assertEquals(listOf("receive answer on connected state onRemoteSessionReceived"), errors())
        assertEquals(CONNECTED, alice.plugin.getConnectionState("bob"))
    }

    @Test fun closing() {
        val (alice, bob, carol) = call("alice", "bob", "carol")
        // Closing only bob: bob sees DISCONNECTED, alice's state for bob goes back to NEW and its
        // volume call fails, while carol stays connected.
        alice.plugin.closePeerConnection(listOf("bob"))
        assertEquals("DISCONNECTED", bob.states("alice").last())
        alice.plugin.setRemoteVolume("bob", 1.0)
        alice.plugin.setRemoteVolume("carol", 1.0)
        assertEquals(listOf("setRemoteVolume failed: no target user"), errors())
        assertEquals(listOf(NEW, CONNECTED), listOf("bob", "carol").map(alice.plugin::getConnectionState))
        alice.plugin.closeAllPeerConnection()
        assertEquals("DISCONNECTED", carol.states("alice").last())
        assertEquals(NEW, alice.plugin.getConnectionState("carol"))
    }

    @Test fun toastAndPriority() {
        val alice = peer("alice")
        val sent = UnityPlayer.sentMessages.size
        // showToast runs off the main thread, and idleFor(0) runs the posted toast before its text
        // is read.
        offMain { assertTrue(alice.plugin.showToast("hello")) }
        idleFor(0)
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        // The message at index sent is the first one sent since this test began; it is removed as
        // it is compared.
        assertEquals(UnityPlayer.Message("Main Camera", "FromAndroid", "hello unity i'm android"), UnityPlayer.sentMessages.removeAt(sent))
        assertEquals(listOf("msg test  msg from AAR - call showToast"), alice.events)
        var priority = 0
        // priorityUp is called on a new thread, and the priority is read on that same thread.
        thread { alice.plugin.priorityUp(); priority = Process.getThreadPriority(Process.myTid()) }.join()
        assertEquals(Process.THREAD_PRIORITY_URGENT_DISPLAY, priority)
    }
}
