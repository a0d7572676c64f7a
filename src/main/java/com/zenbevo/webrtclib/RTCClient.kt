/*
 * Wraps the Android WebRTC stack for calls with several remote users, keeping one
 * PeerConnectionController per user id. Construction initializes the WebRTC library and puts audio
 * into communication mode. The factory, both codec factories and the media sources are created
 * lazily on first use, and one local video track and one local audio track are shared by every
 * connection. A caller usually starts camera capture, then calls offer or answer and passes in
 * remote SDP and ICE candidates through addRemoteSDP and addIceCandidate. Each connection carries
 * a chat channel and a data channel, and release tears everything down once.
 */
package com.zenbevo.webrtclib

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.ParcelFileDescriptor
import android.util.Size
import com.zenbevo.webrtclib.model.ConnectionState
import com.zenbevo.webrtclib.model.Server
import com.zenbevo.webrtclib.model.User
import com.zenbevo.webrtclib.repository.LogRepository
import com.zenbevo.webrtclib.sdptransform.SdpTransform
import com.zenbevo.webrtclib.utils.Log
import java.io.File
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * builtInAEC and builtInNS choose the device's hardware echo canceller and noise suppressor. They
 * are copied, inverted, into audioParam in init and read when the audio device module is built.
 * onlySWEncoder goes to the encoder factory, and the shown code only logs disableDegradation.
 */
class RTCClient constructor(
    private val context: Application,
    private val builtInAEC: Boolean = true,
    private val builtInNS: Boolean = true,
    var disableDegradation: Boolean = false,
    private val onlySWEncoder: Boolean = false
) {
    companion object {
        const val TAG = "RTCClient"

        /**
         * Read each time a peer connection is built. A false value keeps that kind of local track
         * out of new connections, and connections already built are not changed.
         */
        var SUPPORT_VIDEO_TRACK = true
        var SUPPORT_AUDIO_TRACK = true

        //DEBUG for different codec connection
        const val DIFF_CODEC_TEST = false

        const val UNIFIED_PLAN = true
        const val ENABLE_TRACER = false

        const val USE_ADD_TRACK = true

        // Bits per second in one kbps
        private const val BPS_IN_KBPS = 1000

    }

    /**
     * Read in buildPeerConnection. When true, new connections gather only relay candidates, so
     * media has to pass through a TURN server from iceServer.
     */
    var forceUseTURNServer: Boolean = false
    var screenCapturer: VideoCapturer? = null
    internal var isHWEncoder: Boolean? = null
    /**
     * Copied into each new PeerConnectionController as its starting caps. Controllers built
     * earlier keep their own values.
     */
    var defaultMaxVideoBitrateKbps: Int? = null
    var defaultMaxVideoFramerate: Int? = null
    var webrtEventLister: WebRTCEventListener? = null
    /**
     * Created on the first broadcast sendData and shut down in release. It has a single worker and
     * a queue of three waiting tasks.
     */
    private var fixedThreadPool: ThreadPoolExecutor? = null


    data class AudioParameters(
        var aecDump: Boolean = false,
        var disableBuiltInAEC: Boolean = false,
        var disableBuiltInNS: Boolean = false
    )

    /**
     * Filled in init from the constructor flags before the lazy factory reads it. aecDump is set
     * false there, so the dump branch in buildPeerConnectionFactory does not run.
     */
    private val audioParam = AudioParameters()
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapture: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var captureStarted = false

    /**
     * Its context goes to every SurfaceViewRenderer, both codec factories and each
     * SurfaceTextureHelper. release detaches it and releases it.
     */
    private val rootEglBase = EglBase.create()
    val sdpTransform = SdpTransform()
    internal var preferEncoder: String = ""

    /**
     * Runs before any lazy property below is touched. PeerConnectionFactory.initialize has to come
     * before the factory is built, and audioParam has to hold its final values before
     * createJavaAudioDevice reads them.
     */
    init {
        LogRepository.init(context)
        Log.event("Call", param1 = "new RTCClient")
        // Route audio for voice communication
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Sets the audio mode for the whole app, and nothing in release changes it back.
        audioManager.run { mode = AudioManager.MODE_IN_COMMUNICATION }
        initPeerConnectionFactory(context)

        audioParam.apply {
            aecDump = false
            disableBuiltInAEC = !builtInAEC
            disableBuiltInNS = !builtInNS
        }

        // LS_NONE keeps the native WebRTC log out of the debug output.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE)
        Log.event("Settings", param1 = "disableDegradation = $disableDegradation")
        Log.event(
            "Settings",
            param1 = "SUPPORT_VIDEO_TRACK = $SUPPORT_VIDEO_TRACK",
            param2 = "SUPPORT_AUDIO_TRACK = $SUPPORT_AUDIO_TRACK"
        )
    }

    /**
     * Built on first access, which also creates both codec factories and a new audio device
     * module. audioSource, localVideoSource and every controller need it.
     */
    private val peerConnectionFactory: PeerConnectionFactory by lazy { buildPeerConnectionFactory() }
    /**
     * Both codec factories receive the client and the shared EGL context, and only the encoder
     * side gets onlySWEncoder.
     */
    private val vdoEncoderFactory: RtcEncoderFactory by lazy {
        RtcEncoderFactory(
            this,
            rootEglBase.eglBaseContext,
            onlySWEncoder
        )
    }
    private val vdoDecoderFactory: RtcDecoderFactory by lazy {
        RtcDecoderFactory(
            this,
            rootEglBase.eglBaseContext
        )
    }
    /**
     * Made with empty constraints on first use and feeds the one shared audio track.
     */
    private val audioSource: AudioSource by lazy {
        peerConnectionFactory.createAudioSource(MediaConstraints())
    }
    /**
     * Random ids give each RTCClient unique track names, and the v_ and a_ prefixes tell video
     * from audio.
     */
    private val lVdoTrackId = "v_${UUID.randomUUID()}"
    private val lAdoTrackId = "a_${UUID.randomUUID()}"

    /**
     * The false argument marks the source as not a screencast. The camera and the screen capturer
     * both feed this one source through its capturerObserver.
     */
    private val localVideoSource: VideoSource by lazy { peerConnectionFactory.createVideoSource(false) }
    /**
     * Holds one controller per remote user. Lookups match on targetUser.id and take the first
     * match, while buildPeerConnectionController appends without checking for an existing entry.
     */
    private val peerConnectionControllers = mutableListOf<PeerConnectionController>()
    private var isReleased = false

    /**
     * Size and rate used each time capture starts. Changing them does not affect a capture that is
     * already running.
     */
    var videoSize: Size = Size(640, 480)
    var videoFps = 30

    /**
     * The default list holds one public STUN server. setIceServers replaces it, and each
     * connection reads the list once, when it is built.
     */
    private var iceServer: List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
    )

    /**
     * Keyed by codec name
     */
    internal val decoderMap: MutableMap<String, String> = mutableMapOf()

    /**
     * Must run before any PeerConnectionFactory is created. It enables the internal tracer and
     * turns on the H264 high profile field trial.
     */
    private fun initPeerConnectionFactory(context: Application) {
        Log.d(TAG, "initPeerConnectionFactory")
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(true)
                .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                .createInitializationOptions()
        )
    }

    /**
     * Builds the audio module the factory uses for recording and playback. Hardware AEC and NS
     * come from audioParam, and callback objects are attached for record and track errors and
     * state changes.
     */
    private fun createJavaAudioDevice(): AudioDeviceModule {
        // Set audio record error callbacks.
        val audioRecordErrorCallback: JavaAudioDeviceModule.AudioRecordErrorCallback = AudioRecordErrorLogger()

        // Set audio track error callbacks.
        val audioTrackErrorCallback = AudioTrackErrorLogger()

        // Set audio record state callbacks.
        val audioRecordStateCallback = AudioRecordStateLogger()

        // Set audio track state callbacks.
        val audioTrackStateCallback = AudioTrackStateLogger()

        return JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(!audioParam.disableBuiltInAEC)
            .setUseHardwareNoiseSuppressor(!audioParam.disableBuiltInNS)
            .setAudioRecordErrorCallback(audioRecordErrorCallback)
            .setAudioTrackErrorCallback(audioTrackErrorCallback)
            .setAudioRecordStateCallback(audioRecordStateCallback)
            .setAudioTrackStateCallback(audioTrackStateCallback)
            .createAudioDeviceModule()
    }

    private fun buildPeerConnectionFactory(): PeerConnectionFactory {
        val adm = createJavaAudioDevice()
        val options: PeerConnectionFactory.Options = PeerConnectionFactory.Options()
        val peerConnectionFactory = PeerConnectionFactory.builder().setVideoDecoderFactory(vdoDecoderFactory)
            .setVideoEncoderFactory(vdoEncoderFactory)
            .setOptions(options)
            .setAudioDeviceModule(adm)
            .createPeerConnectionFactory()
        peerConnectionFactory.printInternalStackTraces(true)
        adm?.release()

        // Runs only when an AEC dump is requested. The file name records whether built-in AEC and
        // NS were on, plus a timestamp, and an existing file of that name is replaced. The
        // descriptor is detached so the native side owns it, and -1 sets no size limit.
        if (audioParam.aecDump) {
            val file = File(
                context.cacheDir, "ado_${if (builtInAEC) "bAEC" else "wAEC"}_${if (builtInNS) "bNS" else "wNS"}_${
                    Calendar.getInstance().timeInMillis
                }.aecdump"
            ).also {
                if (it.exists()) it.delete()
                it.createNewFile()
            }
            peerConnectionFactory.startAecDump(
                ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
                ).detachFd(), -1
            )
        }
        return peerConnectionFactory
    }

    /**
     * The controller builds its PeerConnection in its own init, so when that succeeds the returned
     * controller already has its tracks and data channels.
     */
    private fun buildPeerConnectionController(targetUser: User): PeerConnectionController {
        Log.d(TAG, "buildPeerConnection")
        return PeerConnectionController(targetUser).also {
            peerConnectionControllers.add(it)
        }
    }

    /**
     * Uses the Camera1 API and picks the first front-facing device. If there is no front camera,
     * or no capturer can be made, it throws IllegalStateException, which reaches the caller of
     * startLocalVideoCapture.
     */
    private fun createVideoCapture(): CameraVideoCapturer {
        val enumerator = Camera1Enumerator()
        val deviceNames = enumerator.deviceNames
        deviceNames.forEach {
            Log.d(TAG, "[device name: $it]")
        }

        enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }?.let {
            Log.d(TAG, "[front camera: $it]")
            enumerator.createCapturer(it, null)
        }?.let {
            return it
        }

        throw IllegalStateException()
    }

    /**
     * Binds the view to the shared EGL context and has to be called before the view renders
     * frames. Does nothing after release.
     */
    fun initSurfaceView(view: SurfaceViewRenderer, mirror: Boolean = false) {
        if (isReleased) return
        view.setMirror(mirror)
        view.setEnableHardwareScaler(true)
        Log.d(TAG, "rootEglBase = $rootEglBase")
        view.init(rootEglBase.eglBaseContext, null)
    }

    /**
     * Created once and cached, so every peer connection and the local preview share the same
     * track. buildPeerConnection can be the first caller, before any camera exists.
     */
    private fun getLocalVideoTrack(): VideoTrack {
        if (localVideoTrack == null) localVideoTrack = peerConnectionFactory.createVideoTrack(lVdoTrackId, localVideoSource)
        return localVideoTrack!!
    }

    /**
     * Cached like the video track. Every connection sends this one track, which the lazy
     * audioSource feeds.
     */
    private fun getLocalAudioTrack(): AudioTrack {
        if (localAudioTrack == null) localAudioTrack = peerConnectionFactory.createAudioTrack(lAdoTrackId, audioSource)
        return localAudioTrack!!
    }

    private fun addBandwidthSDP(sdp: String, nVdo: Int, nAdo: Int): String {
        val sdpLines = sdp.split("\r\n").toMutableList()
        val mVdoPos = sdpLines.indexOfFirst { it.startsWith("m=video") }.also {
            if (it >= 0) Log.d(TAG, "mVdoPos = $it")
        }
        if (mVdoPos > 0 && (mVdoPos + 1) < sdpLines.size) {
            sdpLines.add(mVdoPos + 1, "b=AS:$nVdo")
        }
        val mAdoPos = sdpLines.indexOfFirst { it.startsWith("m=audio") }.also {
            if (it >= 0) Log.d(TAG, "mAdoPos = $it")
        }
        if (mAdoPos > 0 && (mAdoPos + 1) < sdpLines.size) {
            sdpLines.add(mAdoPos + 1, "b=AS:$nAdo")
        }
        return if (mVdoPos <= 0 && mAdoPos <= 0) {
            sdp
        } else {
            sdpLines.joinToString("\r\n")
        }
    }

    private fun addBitRateSDP(sdp: String, min: Int, max: Int): String {
        val sdpLines = sdp.split("\r\n").toMutableList()
        sdpLines.forEachIndexed { index: Int, s: String ->
            if (s.startsWith("a=fmtp:")) {
                sdpLines[index] =
                    "$s;x-google-max-bitrate=$max;x-google-min-bitrate=$min;x-google-start-bitrate=$min"
            }
        }
        return sdpLines.joinToString("\r\n")
    }

    /**
     * True when the fmtp line for the given payload id carries the 640c1f profile-level-id.
     */
    private fun isH264HighProfile(id: String, listSdp: List<String>): Boolean {
        listSdp.forEach {
            if (it.startsWith("a=fmtp:$id") && it.contains("640c1f")) return true
        }
        return false
    }

    /**
     * Reorders the video payload list of an SDP so the payload of forceCodec comes first.
     * forceCodec uses the names from supportedEncoders, where H264-H means the high profile entry.
     * An empty forceCodec returns the SDP unchanged.
     */
    internal fun setPreferCodec(orgSdp: String, forceCodec: String): String {
        var sdp = orgSdp
        if (forceCodec.isEmpty()) return sdp
        val sdpLines = sdp.split("\r\n").toMutableList()
        val parseCodec = if (forceCodec == "H264-H") "H264" else forceCodec
        var codecId: String? = ""
        for (line in sdpLines) {
            if (line.startsWith("a=rtpmap")) {
                if (line.contains(parseCodec)) {
                    // a=rtpmap: is nine characters long, so the id runs from there to the space
                    // before the codec name. In a=rtpmap:96 VP8/90000 the id is 96.
                    codecId = line.substring(9, line.indexOf(parseCodec) - 1)
                    Log.d(TAG, "codecId = $codecId")
                    // "H264-H" means an H264 entry with profile-level-id 640c1f. Entries of the
                    // wrong profile are skipped, their id dropped, so the loop keeps looking, and
                    // plain "H264" avoids the high-profile entry.
                    if (parseCodec == "H264" && ((forceCodec == "H264-H" && !isH264HighProfile(codecId, sdpLines)) || (forceCodec != "H264-H" && isH264HighProfile(codecId, sdpLines)))) { codecId = ""; continue }
                    break
                }
            }
        }
        // If no rtpmap line of the right codec and profile matched, codecId is still empty and the
        // SDP is returned as it came in.
        if (codecId!!.isNotEmpty()) {
            // sdpTransform parses the SDP into media sections so the payload list of one m-line
            // can be rewritten and written back as text.
            val mySession = sdpTransform.parse(sdp)
            val ipPayloadAll: String?
            var videoIndex = 0

            Log.d("SdpTransform", "${mySession.media[0].payloads}")
            // Keeps the last video section it finds. With no video section, videoIndex stays 0 and
            // the first media section is the one changed.
            for (i in 0 until mySession.media.size) {
                if (mySession.media[i].type.equals("video")) {
                    videoIndex = i
                }
            }
            ipPayloadAll = mySession.media[videoIndex].payloads
            // This takes the id out of the payload list, and the next line puts the id at the
            // front. For "96 97 98" with id 97 the result is "97 96 98", so the chosen codec
            // becomes the first preference.
            val otherPayloads = ipPayloadAll?.split(" ")?.filter { it != codecId }?.joinToString(" ")
            mySession.media[videoIndex].payloads = "$codecId $otherPayloads"
            Log.d("SdpTransform", "changed : ${mySession.media[videoIndex].payloads}")

            sdp = sdpTransform.write(mySession)
            Log.d("SdpTransform", "new sdp: $sdp")
        }
        return sdp
    }

    /**
     * Both constraints ask the remote side to send audio and video. OfferSdpObserver receives the
     * created offer for this target.
     */
    private fun offer(pc: PeerConnection, target: User) {
        val mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        pc.createOffer(OfferSdpObserver(target, this, pc), mediaConstraints)
    }

    private fun isKeepPayload(line: String, num: String): Boolean {
        return !line.startsWith("a=rtpmap:") && !line.startsWith("a=rtcp-fb:") && !line.startsWith("a=fmtp:") || line.startsWith("a=rtpmap:$num") || line.startsWith("a=rtcp-fb:$num") || line.startsWith("a=fmtp:$num")
    }

    /**
     * Uses the same constraints as offer, and AnswerSdpObserver gets the answer for offerId. The
     * remote offer has to be set through addRemoteSDP first.
     */
    private fun answer(pc: PeerConnection, offerId: String) {
        Log.d(TAG, "answer target: $offerId ")
        val mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        pc.createAnswer(AnswerSdpObserver(pc, this, offerId), mediaConstraints)
    }

    /**
     * Use offer SDP to allocate RTP Sender
     */
    private fun addTrackToTransceiverForOffer(pc: PeerConnection) {
        if (videoCapture != null) {
            pc.addTransceiver(localVideoTrack,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, listOf(), arrayListOf<RtpParameters.Encoding>(
                    RtpParameters.Encoding("high", true, 1.0).apply {
                        this.maxBitrateBps = 500000
                    }, RtpParameters.Encoding("middle", true, 1.0).apply {
                        this.maxBitrateBps = 200000
                    }, RtpParameters.Encoding("low", true, 1.0).apply {
                        this.maxBitrateBps = 50000
                    })))
        }
        pc.addTransceiver(getLocalAudioTrack())
    }

    /**
     * Use answer SDP to allocate RTP Sender
     */
    private fun addTrackToTransceiverForAnswer(transceiver: RtpTransceiver) {
        transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        transceiver.sender?.setTrack(localVideoTrack, false)
        transceiver.sender?.setTrack(getLocalAudioTrack(), false)
    }

    /**
     * Turns each Server into an IceServer, adding a username and password only when they are set.
     * An empty list keeps the previous servers, and connections already built keep the servers
     * they started with.
     */
    fun setIceServers(servers: List<Server>) {
        Log.event("Call", param1 = "setIceServers")
        val newServers = servers.map { server ->
            if (!server.username.isNullOrEmpty() && !server.credential.isNullOrEmpty()) LogRepository.setCredential(server.username, server.credential)
            PeerConnection.IceServer.builder(server.urls).apply {
                if (!server.username.isNullOrEmpty()) setUsername(server.username)
                if (!server.credential.isNullOrEmpty()) setPassword(server.credential)
            }.createIceServer()
        }
        if (newServers.isNotEmpty()) iceServer = newServers
        // Only the urls are logged, the credentials stay out of the log
        Log.d(TAG, "setIceServers = ${newServers.map { it.urls }}")
    }

    /**
     * True only between a started capture and stopLocalVideoCapture or release.
     */
    fun isLocalCameraEnabled() = videoCapture != null && captureStarted


    /**
     * The first call creates the front camera capturer, a SurfaceTextureHelper whose thread is
     * named after the calling thread, and the shared video track, then adds localVideoOutput as a
     * sink. Later calls only restart capture, so a different sink passed then is not added.
     * Returns at once while capture is running.
     */
    fun startLocalVideoCapture(context: Context, localVideoOutput: VideoSink) {
        if (captureStarted) return
        if (videoCapture == null) {
            videoCapture = createVideoCapture()
            surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().name, rootEglBase.eglBaseContext)
            videoCapture?.initialize(surfaceTextureHelper, context, localVideoSource.capturerObserver)
            localVideoTrack = getLocalVideoTrack()
            localVideoTrack?.addSink(localVideoOutput)
            captureStarted = false
        }
        Log.d(TAG, "Prefer camera size = ${videoSize}, $videoFps")
        videoCapture?.startCapture(videoSize.width, videoSize.height, videoFps)
        captureStarted = true
    }

    @Throws(InterruptedException::class)
    fun stopLocalVideoCapture() {
        videoCapture?.stopCapture()
        captureStarted = false
    }

    /**
     * Reuses the connection of an existing controller for this user id. Otherwise it builds a
     * controller and offers on its new connection, and no offer is made if the factory returned no
     * connection.
     */
    fun offer(targetUser: User) {
        var flag = false
        peerConnectionControllers.firstOrNull { it.targetUser.id == targetUser.id }?.peerConnection?.also {
            offer(it, targetUser)
            flag = true
        }
        if (!flag) {
            Log.d(TAG, "call offer new connection!!!")
            buildPeerConnectionController(targetUser).run {
                peerConnection?.also {
                    offer(it, targetUser)
                }
            }
        }
    }

    /**
     * Needs a controller for this id, such as the one addRemoteSDP builds for an incoming offer.
     * Otherwise only an error is logged.
     */
    fun answer(targetUser: User) {
        var flag = false
        peerConnectionControllers.firstOrNull { it.targetUser.id == targetUser.id }?.peerConnection?.also {
            answer(it, targetUser.id)
            flag = true
        }
        if (!flag) {
            Log.e(TAG, "answer but no target user connection!!!")
        }
    }

    /**
     * sdpType is uppercased and has to name a SessionDescription.Type, such as offer or answer.
     * Any other string makes valueOf throw IllegalArgumentException.
     */
    fun addRemoteSDP(targetUser: User, sdpType: String, sdpDesc: String) {
        val desc = SessionDescription(SessionDescription.Type.valueOf(sdpType.uppercase()), sdpDesc)

        val pcc = peerConnectionControllers.firstNotNullOfOrNull {
            if (it.targetUser.id == targetUser.id) {
                val connectionState: PeerConnection.PeerConnectionState? = it.peerConnection?.connectionState()
                Log.d(TAG, "*** current connectionState = ${connectionState?.name}")
                // Because the lambda is inlined, this return leaves addRemoteSDP itself, so an
                // answer that arrives on an already connected link is dropped.
                if (desc.type == SessionDescription.Type.ANSWER && connectionState == PeerConnection.PeerConnectionState.CONNECTED) {
                    Log.e(TAG, "receive answer on connected state onRemoteSessionReceived")
                    return
                }
                return@firstNotNullOfOrNull it
            } else null
        } ?: buildPeerConnectionController(targetUser)
        Log.d("SDP", "remote === setRemoteDescription for ${targetUser.name}=== \n desc = ${desc.type}, ${desc.description} ")
        pcc.peerConnection?.setRemoteDescription(AddRemoteSdpObserver(), desc)
    }

    /**
     * Matches on the provider's id. Candidates for an unknown id are dropped without any log.
     */
    fun addIceCandidate(provideId: String, sdpMid: String, sdpMLineIndex: Int, sdp: String) {
        peerConnectionControllers.firstNotNullOfOrNull {
            if (it.targetUser.id == provideId) {
                it.peerConnection?.also { pc ->
                    pc.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, sdp))
                }
                return@firstNotNullOfOrNull it
            } else null

        }
    }

    /**
     * Sends over the chat channel, which is created with default settings. Returns false when the
     * user is unknown or the channel send fails.
     */
    fun sendMsg(targetUser: User, msg: String): Boolean {
        var flag = false
        peerConnectionControllers.firstNotNullOfOrNull {
            if (it.targetUser.id == targetUser.id) {
                flag = it.sendMsg(msg)
                return@firstNotNullOfOrNull it
            } else null
        } ?: Log.e(TAG, "sendMsg but no target user connection!!!")
        return flag
    }

    /**
     * Sends on the data channel, which is made with maxRetransmits 0, so a lost message is not
     * sent again.
     */
    fun sendData(targetUser: User, data: ByteArray): Boolean {
        Log.d(TAG, "$targetUser, data = $data")
        var flag = false
        peerConnectionControllers.firstNotNullOfOrNull {
            if (it.targetUser.id == targetUser.id) {
                flag = it.sendData(data)
                return@firstNotNullOfOrNull it
            } else null
        } ?: Log.e(TAG, "sendData but no target user connection!!!")
        return flag
    }

    /**
     * Queues one send per controller on a single worker with room for three waiting tasks. When
     * the worker is busy and the queue is full, execute throws, the error is logged and that peer
     * misses this payload: with five peers and a slow first send, the fifth is rejected. Returns
     * true whenever any controller exists, whatever the sends do.
     */
    fun sendData(data: ByteArray): Boolean {
        Log.d(TAG, "data = $data")
        if (peerConnectionControllers.size <= 0) {
            return false
        }

        if (fixedThreadPool == null) {
            fixedThreadPool = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue(3))
        }
        peerConnectionControllers.forEach {
            Log.d(TAG, "sendData queue size = ${fixedThreadPool?.queue?.size}")
            try {
                fixedThreadPool?.execute(SendDataRunnable(it, data))
            } catch (e: Exception) {
                Log.e(TAG, "sendData failed $e")
            }
        }
        return true
    }

    /**
     * Disposes every connection and empties the list. Local tracks, capturers and the factory
     * remain, so new connections can still be built.
     */
    fun closeAllPeerConnection() {
        val iter = peerConnectionControllers.iterator()
        while (iter.hasNext()) {
            iter.next().disposePeerConnection()
            iter.remove()
        }
        peerConnectionControllers.clear()
    }

    /**
     * Matches by User equality, not by id as the other lookups do.
     */
    fun closePeerConnection(targetUsers: List<User>) {
        val iter = peerConnectionControllers.iterator()
        while (iter.hasNext()) {
            val pcc = iter.next()
            if (pcc.targetUser in targetUsers) {
                pcc.disposePeerConnection()
                iter.remove()
            }
        }
    }

    /**
     * Connections are disposed before the tracks and sources they send, and the factory is
     * disposed last, after everything it created. A second call returns at once.
     */
    fun release() {
        Log.d(TAG, "release")
        Log.event("Call", param1 = "release")
        if (isReleased) return

        fixedThreadPool?.shutdownNow()
        fixedThreadPool = null

        val iter = peerConnectionControllers.iterator()
        while (iter.hasNext()) {
            val pcc = iter.next()
            pcc.disposePeerConnection()
            iter.remove()
        }
        peerConnectionControllers.clear()
        videoCapture?.stopCapture()
        videoCapture?.dispose()
        // The screen capturer is stopped only while it is the active source, as
        // changeScreenCapture left it.
        if (isScreenCapture) screenCapturer?.stopCapture()
        screenCapturer?.dispose()
        captureStarted = false
        // Touching audioSource or localVideoSource here creates them first if they were never
        // used. Any exception is logged and skipped, so the factory below is still disposed.
        try {
            audioSource.dispose()
            localVideoSource.dispose()
            localAudioTrack?.dispose()
            localVideoTrack?.dispose()
            surfaceTextureHelper?.stopListening()
            surfaceTextureHelper?.dispose()
            rootEglBase.detachCurrent()
            rootEglBase.release()
        } catch (e: Exception) {
            Log.d(TAG, e.toString())
        }
        peerConnectionFactory.dispose()
        isReleased = true
    }


    /**
     * Returns false when no video track has been created yet, and otherwise the result of
     * setEnabled.
     */
    fun enableVideo(videoEnabled: Boolean): Boolean {
        return localVideoTrack?.setEnabled(videoEnabled) ?: false
    }

    fun enableAudio(audioEnabled: Boolean): Boolean {
        return localAudioTrack?.setEnabled(audioEnabled) ?: false
    }

    /**
     * Has an effect only after camera capture exists. The listener learns whether the front camera
     * is now the active one.
     */
    fun switchCamera() {
        videoCapture?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                Log.d(TAG, "onCameraSwitchDone = $isFrontCamera")
                webrtEventLister?.onCameraSwitch(isFrontCamera)
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                Log.d(TAG, "onCameraSwitchError = $errorDescription")
            }
        })
    }

    private var isScreenCapture = false
    /**
     * intent is the screen capture permission result that ScreenCapturerAndroid needs. The
     * capturer is only created here, and changeScreenCapture starts it.
     */
    fun setupScreenCapture(intent: Intent): Boolean {
        screenCapturer = ScreenCapturerAndroid(intent, ScreenCaptureCallback())
        return true
    }

    @Throws(InterruptedException::class)
    fun changeScreenCapture(localVideoOutput: SurfaceViewRenderer): Boolean {
        if (screenCapturer == null) return false
        if (videoCapture == null) return false
        val mSurfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().name, rootEglBase.eglBaseContext)
        return if (isScreenCapture) {
            isScreenCapture = false
            videoCapture!!.initialize(mSurfaceTextureHelper, localVideoOutput.context, localVideoSource.capturerObserver)
            screenCapturer?.stopCapture()
            videoCapture!!.startCapture(videoSize.width, videoSize.height, 30)
            true
        } else {
            isScreenCapture = true
            screenCapturer?.initialize(mSurfaceTextureHelper, localVideoOutput.context, localVideoSource.capturerObserver)
            videoCapture!!.stopCapture()
            screenCapturer?.startCapture(videoSize.width, videoSize.height, 30)
            true
        }
    }

    /**
     * Names codecs in the form setPreferCodec and setPreferEncoder expect. H264 with
     * profile-level-id 640c1f becomes H264-H, and every other codec keeps its name.
     */
    fun supportedEncoders(): List<String> = vdoEncoderFactory.supportedCodecs.map {
        if (it.name == "H264" && it.params.containsKey("profile-level-id") && it.params["profile-level-id"] == "640c1f") {
            "${it.name}-H"
        } else {
            it.name
        }
    }

    fun supportedHWEncoders(): List<String> = vdoEncoderFactory.supportedHWCodecs.map {
        if (it.name == "H264" && it.params.containsKey("profile-level-id") && it.params["profile-level-id"] == "640c1f") {
            "${it.name}-H"
        } else {
            it.name
        }
    }

    /**
     * Accepted only while no controller exists and only for a name from supportedEncoders.
     * Otherwise it returns false and the earlier value stays.
     */
    fun setPreferEncoder(encoder: String): Boolean {
        if (peerConnectionControllers.size <= 0) {
            Log.d(TAG, "prefer encoder is $encoder")
            if (supportedEncoders().contains(encoder)) {
                preferEncoder = encoder
                return true
            }
        }
        return false
    }

    /**
     * Values are in kbps and are converted to bps, so a max of 1500 becomes 1500000, and null
     * leaves that limit unset. The return inside the lambda ends this method with the result of
     * setBitrate.
     */
    fun setConnectionBandwidth(targetUser: String, min: Int?, current: Int?, max: Int?): Boolean {
        peerConnectionControllers.firstNotNullOfOrNull {
            if (it.targetUser.id == targetUser) {
                return it.peerConnection?.setBitrate(
                    min?.times(BPS_IN_KBPS), current?.times(BPS_IN_KBPS), max?.times(BPS_IN_KBPS)
                ) ?: false
            } else null
        }?.let {
            return it
        }
        Log.e(TAG, "setConnectionBitrate - no connection")
        return false
    }

    /**
     * Stores the cap on the user's controller and builds a controller if none exists. The sender
     * changes only when setVideoEncodingParams runs for that controller.
     */
    fun setVideoEncodingMaxBitrate(targetUser: User, max: Int?): Boolean {
        peerConnectionControllers.firstNotNullOfOrNull {
            if (it.targetUser.id == targetUser.id) {
                it.maxVideoBitrateKbps = max
                return@firstNotNullOfOrNull it
            } else null
        } ?: run {
            Log.d(TAG, "setVideoEncodingMaxBitrate buildPeerConnectionController")
            buildPeerConnectionController(targetUser).also {
                it.maxVideoBitrateKbps = max
            }
        }
        Log.e(TAG, "setVideoEncodingMaxBitrate - no connection")
        return false
    }

    /**
     * Same pattern as setVideoEncodingMaxBitrate, applied to the frame rate cap.
     */
    fun setVideoEncodingFramerate(targetUser: User, max: Int?): Boolean {
        peerConnectionControllers.firstNotNullOfOrNull {
            if (it.targetUser.id == targetUser.id) {
                it.maxVideoFramerate = max
                return@firstNotNullOfOrNull it
            } else null
        } ?: run {
            Log.d(TAG, "setVideoEncodingMaxBitrate buildPeerConnectionController")
            buildPeerConnectionController(targetUser).also {
                it.maxVideoFramerate = max
            }
        }
        Log.e(TAG, "setVideoEncodingMaxBitrate - no connection")
        return false
    }

    /**
     * Stops or resumes sending to one user by swapping the senders' tracks. Returns true when the
     * user has a controller.
     */
    fun disablePushStream(targetUser: String, disabled: Boolean): Boolean {
        peerConnectionControllers.firstNotNullOfOrNull {
            if (it.targetUser.id == targetUser) {
                it.disablePushStream(disabled)
                return true
            } else null
        }?.let {
            return it
        }
        Log.e(TAG, "setConnectionBitrate - no connection")
        return false
    }

    /**
     * Maps the WebRTC state by its enum name. A controller without a connection and an unknown
     * user both read as NEW.
     */
    fun getConnectionState(targetUser: String): ConnectionState {
        peerConnectionControllers.firstNotNullOfOrNull {
            if (it.targetUser.id == targetUser) {
                return ConnectionState.valueOf(it.peerConnection?.connectionState()?.name ?: "NEW")
            } else null
        }?.let {
            return it
        }
        Log.e(TAG, "setConnectionBitrate - no connection")
        return ConnectionState.NEW
    }

    /**
     * Of these callbacks, this class itself calls only onCameraSwitch, from switchCamera.
     */
    interface WebRTCEventListener {
        fun onCameraSwitch(isFront: Boolean)

        fun onMsgReceived(targetId: String, msg: String)

        fun onOffer(targetId: String, sdp: String)

        fun onAnswer(targetId: String, sdp: String)

        fun onIceCandidate(targetId: String, sdpMid: String, sdpMLineIndex: String, candidate: String)

        fun onAddRemoteStream(targetUser: User, track: MediaStreamTrack?)

        fun onDataReceived(targetId: String, data: ByteArray)

        fun onStats(targetUser: User, data: String)

        fun onConnectionStateChanged(targetUser: User, state: ConnectionState)
    }

    /**
     * Owns one remote user's PeerConnection, its two data channels and its senders. As an inner
     * class it uses the client's factory, ICE servers and shared local tracks, and its init builds
     * the connection right away.
     */
    inner class PeerConnectionController(
        val targetUser: User
    ) {
        /**
         * Receives both the client and this controller, so connection events can be tied to this
         * user.
         */
        val observer: PeerConnectionObserver = ControllerPeerConnectionObserver(this@RTCClient, this)
        var peerConnection: PeerConnection? = null
        var dataChannel: DataChannelWrapper? = null
        var chatChannel: DataChannelWrapper? = null
        /**
         * Both start from the client's defaults at construction and can be changed per user before
         * setVideoEncodingParams applies them.
         */
        var maxVideoBitrateKbps: Int? = defaultMaxVideoBitrateKbps
        var maxVideoFramerate: Int? = defaultMaxVideoFramerate

        /**
         * Kept from addTrack so that encoding parameters and tracks can be changed later on the
         * existing senders.
         */
        internal var localVideoSender: RtpSender? = null
        private var localAudioSender: RtpSender? = null
        var statsJob: Job? = null

        init {
            buildPeerConnection()
        }

        fun sendMsg(msg: String): Boolean {
            return chatChannel?.sendMsg(msg) ?: false
        }

        fun sendData(data: ByteArray): Boolean {
            Log.d(TAG, "sendByteData to ${targetUser.id}, size = ${data.size}")
            return dataChannel?.sendData(data) ?: false
        }

        /**
         * Applies the stored bitrate and frame rate caps to every encoding of the video sender, so
         * 800 kbps becomes maxBitrateBps 800000. Returns false when the sender is missing, both
         * caps are null, no encodings exist yet, or setParameters fails.
         */
        internal fun setVideoEncodingParams(): Boolean {
            val rtpSender: RtpSender
            if (peerConnection == null || localVideoSender == null) {
                Log.d(TAG, "Sender is not ready.")
                return false
            }

            if ((maxVideoFramerate == null) && (maxVideoBitrateKbps == null)) {
                Log.d(TAG, "VideoEncodingParam = null")
                return false
            }
            rtpSender = localVideoSender!!
            Log.d(TAG, "Requested max video bitrate: $maxVideoBitrateKbps")
            Log.d(
                TAG, "Requested max video framerate: $maxVideoFramerate"
            )
            Log.event(
                "Settings-Codec",
                param1 = "uid=${targetUser.id}",
                param2 = "maxVideoBitrateKbps=$maxVideoBitrateKbps",
                param3 = "maxVideoFramerate=$maxVideoFramerate"
            )
            val parameters = rtpSender.parameters
            if (parameters.encodings.size == 0) {
                Log.e(TAG, "RtpParameters are not ready.")
                return false
            }

            for (encoding in parameters.encodings) { // Null value means no limit.
                encoding.maxBitrateBps = if (maxVideoBitrateKbps == null) null else maxVideoBitrateKbps!! * BPS_IN_KBPS
                encoding.maxFramerate = maxVideoFramerate
            }
            if (!rtpSender.setParameters(parameters)) {
                Log.e(TAG, "RtpSender.setParameters failed.")
                return false
            }
            return true
        }

        /**
         * Takes the part after the slash of a mime type, folds any AV1 variant into AV1 and
         * returns decoderMap's entry for it, so video/VP8 looks up VP8. A mime type without a
         * slash, or a codec with no entry, gives an empty string.
         */
        internal fun isHWDecoder(mimeType: String): String {
            val parts = mimeType.split('/')

            return if (parts.isNotEmpty() && parts.size >= 2) {
                parts[1].run {
                    if (this.contains("AV1")) "AV1" else this
                }.let {
                    if (decoderMap.containsKey(it)) decoderMap[it] ?: ""
                    else ""
                }
            } else ""
        }

        /**
         * Starts a new IO coroutine on each call. It is not held in statsJob, so
         * disposePeerConnection does not cancel it.
         */
        internal fun logStats() {
            CoroutineScope(Dispatchers.IO).launch {
                logStatsAfterDelay(this@RTCClient)
            }
        }

        /**
         * Runs restartStatsJob on the main dispatcher. statsJob is canceled when the connection is
         * disposed.
         */
        internal fun startToGetStats() {
            Log.d("Stats", "startToGetStats")
            MainScope().launch {
                restartStatsJob(this@PeerConnectionController, this@RTCClient)
            }
        }

        /**
         * Uses data channel id 1 on every connection, and the wrapper keeps the local channel so
         * sendMsg can use it.
         */
        private fun initChatChannel(pc: PeerConnection) {
            chatChannel = DataChannelWrapper(1, "chat", targetUser.id, ChatChannelReceiver(this@RTCClient, this)).apply wrapper@{
                setLocal(
                    pc.createDataChannel(label, DataChannel.Init().apply {
                        id = this@wrapper.id
                    })
                )
            }
        }

        /**
         * Uses id 2, with maxRetransmits 0, so a lost message is never sent again.
         */
        private fun initDataChannel(pc: PeerConnection) {
            dataChannel = DataChannelWrapper(2, "data", targetUser.id, DataChannelReceiver(this@RTCClient, this)).apply wrapper@{
                setLocal(
                    pc.createDataChannel(label, DataChannel.Init().apply {
                        maxRetransmits = 0
                        id = this@wrapper.id
                    })
                )
            }
        }

        /**
         * Disposes any earlier connection first, then builds one with the current ICE servers and
         * Unified Plan and adds the enabled local tracks and both data channels. If the factory
         * returns null, peerConnection stays null and this controller cannot send anything.
         */
        private fun buildPeerConnection() {
            disposePeerConnection()
            Log.d(TAG, "buildPeerConnection - iceservers = ${iceServer.map { it.urls }}")
            PeerConnection.RTCConfiguration(iceServer).run {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                if (forceUseTURNServer) {
                    iceTransportsType = PeerConnection.IceTransportsType.RELAY
                }
                peerConnection = peerConnectionFactory.createPeerConnection(
                    this, observer
                )?.apply {
                    // Add track
                    if (SUPPORT_VIDEO_TRACK) {
                        localVideoSender = addTrack(getLocalVideoTrack())
                    }

                    if (SUPPORT_AUDIO_TRACK) {
                        localAudioSender = addTrack(getLocalAudioTrack())
                    }
                    initChatChannel(this)
                    initDataChannel(this)
                }
            }
        }

        /**
         * Cancels the stats job and disposes and clears the connection. The controller stays in
         * the client's list until the caller removes it, and lookups then see a null connection.
         */
        fun disposePeerConnection() {
            Log.d(TAG, "disposePeerConnection")
            Log.event("Call", param1 = "disposePeerConnection uid=${targetUser.id}")
            statsJob?.cancel()
            peerConnection?.dispose()
            peerConnection = null
        }

        /**
         * null detaches the track from the sender, and false means the sender does not take
         * ownership, so the shared tracks are not disposed along with it.
         */
        fun disablePushStream(disabled: Boolean) {
            localVideoSender?.setTrack(if (disabled) null else localVideoTrack, false)
            localAudioSender?.setTrack(if (disabled) null else localAudioTrack, false)
        }
    }
}
