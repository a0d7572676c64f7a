/*
 * A shared base for the plugin tests. Peer records each UnityPluginListener callback as a line of
 * text and passes offers, answers and candidates to the named peer's plugin, so one offer drives a
 * whole call inside one process. Before each test, PluginCalls launches the Unity activity and
 * saves every non-final static field of RTCClient, LogRepository and UnityPlayer. After each test
 * it releases every peer's plugin and writes those fields back. call makes the peers, runs setUp
 * on each one, and only then has the first peer offer to each of the others in order. It returns
 * the peers in id order for destructuring.
 */
package com.zenbevo.webrtclib

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.unity3d.player.UnityPlayer
import com.zenbevo.webrtclib.repository.LogRepository
import com.zenbevo.xinstar.UnityPlayerActivity
import java.io.File
import java.lang.reflect.Modifier
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * ICE servers with a username and credential, for tests whose candidates must come out as relay
 * and whose credential must not reach the log file.
 */
const val TURN = """{"iceServers":[{"urls":"turn:turn.example.org:3478","username":"u","credential":"s3cret"}]}"""

/** A user of the game: its plugin, and the game's listener, which records each callback as a line
 *  and plays the game's signalling by handing every SDP and candidate to the user it names. */
class Peer(val id: String, private val peers: Map<String, Peer>) : UnityPluginListener {
    val plugin = UnityPlugin()
    /**
     * These lists are written from whatever thread the plugin calls back on and read by the test
     * thread, so they are copy-on-write.
     */
    val events = CopyOnWriteArrayList<String>()
    val stats = CopyOnWriteArrayList<String>()
    val offers = mutableMapOf<String, String>()
    /**
     * All peers share the one map; an id never created through peer() makes getValue throw.
     */
    private fun to(targetId: String) = peers.getValue(targetId).plugin

    override fun onOffer(targetId: String, sdp: String) {
        events += "offer $targetId"
        // The offer text is kept per target, so tests can check its m= lines and rtpmap entries.
        offers[targetId] = sdp
        to(targetId).addRemoteSDP(id, "offer", sdp)
        to(targetId).answer(id)
    }
    override fun onAnswer(targetId: String, sdp: String) {
        events += "answer $targetId"
        to(targetId).addRemoteSDP(id, "answer", sdp)
    }
    override fun onIceCandidate(targetId: String, sdpMid: String, sdpMLineIndex: String, candidate: String) {
        events += "candidate $targetId $candidate"
        to(targetId).addIceCandidate(id, sdpMid, sdpMLineIndex.toInt(), candidate)
    }
    override fun onAddRemoteStream(targetId: String) { events += "stream $targetId" }
    override fun onMsgReceived(targetId: String, msg: String) { events += "msg $targetId $msg" }
    override fun onDataReceived(targetId: String, data: UnityPlugin.ByteArrayCallbackResult) { events += "data $targetId ${String(data.value)}" }
    override fun onConnectionStateChanged(targetId: String, state: String) { events += "state $targetId $state" }
    override fun onCameraSwitch(isFront: Boolean) { events += "front $isFront" }
    override fun onFirstFrameRendered(targetId: String, isSelf: Boolean) { events += "first frame $targetId $isSelf" }
    override fun onFrameResolutionChanged(targetId: String, isSelf: Boolean, width: Int, height: Int, rotation: Int) {
        events += "size $targetId $isSelf ${width}x$height $rotation"
    }
    override fun onStats(targetId: String, data: String) { stats += "$targetId $data" }

    /**
     * Returns the state names reported for that user, in order. The trailing space in the prefix
     * stops one id from matching a longer id that starts with it. For example, "state bob
     * CONNECTED" gives CONNECTED.
     */
    fun states(targetId: String) = events.filter { it.startsWith("state $targetId ") }.map { it.substringAfterLast(' ') }
}

/** The game launched, its users, and the global state the plugin changes, restored afterwards. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginCalls {
    val app get() = RuntimeEnvironment.getApplication()
    private val peers = linkedMapOf<String, Peer>()
    /**
     * Only static fields that are not final are kept, and they are made accessible, so they can be
     * saved before the test and written back after it.
     */
    private val globals = listOf(RTCClient::class.java, LogRepository::class.java, UnityPlayer::class.java)
        .flatMap { it.declaredFields.filter { f -> Modifier.isStatic(f.modifiers) && !Modifier.isFinal(f.modifiers) } }
        .onEach { it.isAccessible = true }
    private lateinit var saved: List<Any?>

    @Before fun launchGame() {
        // The values are saved before the activity launches, so whatever the launch changes is
        // undone as well.
        saved = globals.map { it.get(null) }
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
    }

    @After fun releasePlugins() {
        // Every plugin is released off the main thread. The saved values are written back in
        // finally, even if a release throws.
        try { peers.values.forEach { offMain { it.plugin.release() } } } finally { globals.forEachIndexed { i, f -> f.set(null, saved[i]) } }
    }

    /** A user whose game has set up its plugin: init(false), then its listener. */
    fun peer(id: String) = Peer(id, peers).also {
        // The peer joins the shared map before its plugin is set up. init(false) runs through
        // offMain, and setListener is called on the test thread.
        peers[id] = it
        offMain { it.plugin.init(false) }
        it.plugin.setListener(it)
    }

    /** The first user calls each of the others, once [setUp] has run for every one. */
    fun call(vararg ids: String, setUp: (Peer) -> Unit = {}) =
        ids.map { peer(it).also(setUp) }.also { p -> p.drop(1).forEach { p[0].plugin.offer(it.id) } }

    /** As the game does: [block] on another thread while the main looper runs. */
    fun offMain(block: () -> Unit) {
        // Anything thrown on the worker, assertion failures included, is stored and thrown again
        // on the test thread, so it fails the test.
        var error: Throwable? = null
        val t = thread { try { block() } catch (e: Throwable) { error = e } }
        // The looper runs everything that is due and the thread then sleeps 5 ms, until the worker
        // ends, so main-thread work the block waits on can proceed.
        while (t.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        error?.let { throw it }
    }

    /**
     * Moves the looper's clock on by ms, running delayed tasks such as the periodic stats that
     * fall due within that span.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls every 10 ms for up to 10 s of real time. A null result or an exception counts as not
     * ready yet, and the first non-null value is returned.
     */
    fun <T : Any> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) { runCatching(get).getOrNull()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    fun logFile() = File(app.filesDir, LogRepository.FILE_NAME)
    /**
     * Each line of the file is parsed as one JSON object; if there is no file, the result is an
     * empty list.
     */
    fun log(): List<JsonObject> = if (logFile().exists()) logFile().readLines().map { JsonParser.parseString(it).asJsonObject } else listOf()
    /**
     * Keeps the ERROR lines and returns their Param2, which is where log puts the message.
     */
    fun errors() = log().filter { it["Severity"].asString == "ERROR" }.map { it["Param2"].asString }

    /** The plugin's connection with that user, which RTCClient keeps to itself. */
    fun UnityPlugin.connection(user: String) = field<RTCClient>(this, "_rtcClient")
        .let { field<List<RTCClient.PeerConnectionController>>(it, "peerConnectionControllers") }.first { it.targetUser.id == user }

    /**
     * getDeclaredField looks only at the object's own class. The cast is unchecked, so a wrong
     * type fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T
}
