/*
 * Launches the game's activity under Robolectric with Picture-in-Picture support switched on, then
 * runs a script thread that calls the plugins as the game's scripts would and prints each result
 * and callback. Host steps such as leaving the app or a headset broadcast are posted to the main
 * thread through onMain. Meanwhile the test thread advances the main looper in 10 ms steps until
 * the script ends, and that loop is what runs the posted steps. Two Game listeners pass each
 * other's SDP and ICE candidates along, so a single offer from one side leads to a full exchange.
 * Once the script is done, call audio is disposed and the activity is taken down.
 */
package com.zenbevo.example

import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.unity3d.player.UnityPlayer
import com.zenbevo.detectheadset.AudioDeviceController
import com.zenbevo.webrtclib.UnityPlugin
import com.zenbevo.webrtclib.UnityPluginListener
import com.zenbevo.xinstar.UnityPlayerActivity
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Android launches the game's activity on a device that supports PiP, and the game's
 * scripts, on their own thread, call the plugins as the Unity game does. Everything that comes back
 * is printed. Run with:
 * mvn -B test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {
    /**
     * Work posted here runs only when the test thread idles the main looper, which the loop at the
     * end of play does.
     */
    private val main = Handler(Looper.getMainLooper())

    /** The game's side of the call's signalling: what one plugin says goes to the other. */
    private inner class Game(val me: String) : UnityPluginListener {
        // Each Game has its own plugin, and the script sets this same Game as that plugin's
        // listener, so the plugin's callbacks arrive in the methods below.
        val plugin = UnityPlugin()
        // Assigned before the script starts; every relaying callback goes through it, and reading
        // it unassigned throws.
        lateinit var other: Game

        private fun say(what: String) = println("[$me] $what")

        // The offer goes to the other plugin as a remote offer, and that plugin is asked at once
        // to answer. Its onAnswer then fires on the other Game, which passes the answer back to
        // this plugin and completes the exchange.
        override fun onOffer(targetId: String, sdp: String) {
            say("onOffer to $targetId (${sdp.lines().size} SDP lines)")
            other.plugin.addRemoteSDP(me, "offer", sdp)
            other.plugin.answer(me)
        }

        override fun onAnswer(targetId: String, sdp: String) {
            say("onAnswer to $targetId (${sdp.lines().size} SDP lines)")
            other.plugin.addRemoteSDP(me, "answer", sdp)
        }

        // The line index arrives as a string and is parsed back to an Int for addIceCandidate; a
        // value that is not a number throws here.
        override fun onIceCandidate(targetId: String, sdpMid: String, sdpMLineIndex: String, candidate: String) {
            say("onIceCandidate to $targetId: $sdpMid $sdpMLineIndex $candidate")
            other.plugin.addIceCandidate(me, sdpMid, sdpMLineIndex.toInt(), candidate)
        }

        override fun onAddRemoteStream(targetId: String) = say("onAddRemoteStream from $targetId")
        override fun onMsgReceived(targetId: String, msg: String) = say("onMsgReceived from $targetId: $msg")
        // The bytes are printed as a list of numbers, so the bytes 1, 2, 3 sent below appear as
        // [1, 2, 3].
        override fun onDataReceived(targetId: String, data: UnityPlugin.ByteArrayCallbackResult) =
            say("onDataReceived from $targetId: ${data.value.toList()}")
        override fun onConnectionStateChanged(targetId: String, state: String) = say("onConnectionStateChanged $targetId: $state")
        override fun onCameraSwitch(isFront: Boolean) = say("onCameraSwitch front=$isFront")
        override fun onFirstFrameRendered(targetId: String, isSelf: Boolean) = say("onFirstFrameRendered $targetId self=$isSelf")
        override fun onFrameResolutionChanged(targetId: String, isSelf: Boolean, width: Int, height: Int, rotation: Int) =
            say("onFrameResolutionChanged $targetId self=$isSelf ${width}x$height rotation $rotation")
        // Indents every line of the multi-line stats text by two spaces, so the text reads as one
        // block under its tag.
        override fun onStats(targetId: String, data: String) = say("onStats $targetId:\n  ${data.replace("\n", "\n  ")}")
    }

    /** Runs a host step (the user, the system) on Android's main thread and waits for it. */
    private fun onMain(step: () -> Unit) {
        // The count reaches zero only after the step has finished, so await returns once the step
        // has run to its end on the main thread.
        val done = CountDownLatch(1)
        main.post { step(); done.countDown() }
        done.await()
    }

    /**
     * Real time in which the plugins' own threads can deliver callbacks while the test thread
     * keeps moving the main looper.
     */
    private fun pause(ms: Long) = Thread.sleep(ms)

    @Test
    fun play() {
        val app = RuntimeEnvironment.getApplication()
        // Makes the package manager report Picture-in-Picture support for the PiP steps the script
        // takes.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val launch = Intent(app, UnityPlayerActivity::class.java).putExtra("unity", "-example")
        // setup() takes the activity through create, start and resume and makes it visible; window
        // focus is then given, as the system would give it.
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java, launch).setup().windowFocusChanged(true)
        val player = activity.get().getChildUnityPlayer()
        println("Unity player: running=${player.running} focused=${player.focused} command line=${player.commandLine}")

        val alice = Game("alice")
        val bob = Game("bob")
        // Both sides are linked before any plugin call, since each relaying callback reaches the
        // other side through other.
        alice.other = bob
        bob.other = alice
        val audio = app.getSystemService(AudioManager::class.java)!!

        // The script runs off the main thread, as the game's scripts do, which leaves the test
        // thread free to pump the main looper below.
        val script = Thread {
            // PiP on, then the user leaves the app.
            println("enablePictureInPictureMode(1) = ${activity.get().enablePictureInPictureMode(1)}")
            // User-leaving, pause and the PiP change run together on the main thread, in the order
            // the system uses when an activity enters PiP.
            onMain {
                activity.userLeaving()
                // The system pauses the activity as it shrinks into the PiP window and tells it so.
                activity.pause()
                activity.get().onPictureInPictureModeChanged(true, activity.get().resources.configuration)
            }
            println("in PiP: ${activity.get().isInPictureInPictureMode}, Unity player: running=${player.running} focused=${player.focused}")

            // Call audio: speakerphone, then a wired headset is plugged in.
            AudioDeviceController.Init()
            // Speakerphone is read straight after Init to show the route before any headset event.
            println("speakerphone after Init: ${audio.isSpeakerphoneOn}")
            // A headset broadcast with state 1 is a plug-in; the pause that follows lets the
            // receiver run while the looper is pumped.
            onMain { app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)) }
            pause(200)
            println("speakerphone with a headset: ${audio.isSpeakerphoneOn}")

            // A video call between alice and bob.
            for (game in listOf(alice, bob)) {
                // Each side is set up in the same order: init(false), its listener, log info, ICE
                // servers, then the camera at 320x240 and 15 fps. The listener is in place before
                // the offer below, so the offer's callbacks have somewhere to go.
                game.plugin.init(false)
                game.plugin.setListener(game)
                game.plugin.setLogInfo("example", game.me)
                game.plugin.setIceServers("""{"iceServers":[{"urls":"turn:127.0.0.1:3478","username":"${game.me}","credential":"secret"}]}""")
                game.plugin.startCamera(320, 240, 15)
            }
            println("encoders: ${alice.plugin.getSupportedEncoders()}")
            // This single call starts the whole exchange through the two Game relays; the 300 ms
            // pause gives it time to connect before each side reads its state.
            alice.plugin.offer("bob")
            pause(300)
            println("alice sees bob ${alice.plugin.getConnectionState("bob")}, bob sees alice ${bob.plugin.getConnectionState("alice")}")
            alice.plugin.sendMsg("bob", "hello bob")
            bob.plugin.sendMsg("alice", "hello alice")
            alice.plugin.sendData("bob", byteArrayOf(1, 2, 3))
            bob.plugin.sendData("alice", byteArrayOf(4, 5))
            // Three seconds give the messages, the data and the periodic stats time to arrive
            // before both plugins are released.
            pause(3000)
            for (game in listOf(alice, bob)) game.plugin.release()
            println("call over: alice sees bob ${alice.plugin.getConnectionState("bob")}")
        }
        script.start()
        // Until the script ends, the main looper is moved on by 10 ms of its clock and the thread
        // then sleeps 10 ms of real time, so onMain steps, broadcasts and delayed callbacks keep
        // running.
        while (script.isAlive) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // Dispose runs on the test thread after the script, and the audio mode is printed next to
        // MODE_NORMAL for comparison.
        AudioDeviceController.Dispose()
        println("audio mode after Dispose: ${audio.mode} (normal is ${AudioManager.MODE_NORMAL})")
        // The remaining lifecycle steps run in the system's order before the player's destroyed
        // flag is read.
        activity.pause().stop().destroy()
        println("Unity player destroyed: ${player.destroyed}")
    }

    /**
     * Takes the first child of the content view as the Unity player; the cast throws if the
     * activity has put anything else there.
     */
    private fun UnityPlayerActivity.getChildUnityPlayer(): UnityPlayer =
        findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as UnityPlayer
}
