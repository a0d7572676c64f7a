/*
 * Bridges a Unity game to a WebRTC client. Unity calls the public methods, which find the current
 * Unity activity by reflection, build a single RTCClient on demand and forward signalling, media
 * and data-channel requests to it. Events from RTCClient pass through an anonymous adapter that
 * turns users into ids and states into names, then hands them to whatever UnityPluginListener is
 * set. Video reaches Unity through UnityPluginRender sinks: one shared sink for the local camera
 * and one per remote video track. Remote audio tracks are kept by user id so their volume can be
 * set later. The encoder flag and default limits are copied into the client only when it is
 * created, and release tears the client down so the next call builds a fresh one.
 */
package com.zenbevo.webrtclib

import android.app.Activity
import android.media.MediaPlayer
import android.os.Process
import android.util.Size
import android.widget.Toast
import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import com.zenbevo.webrtclib.model.ConnectionState
import com.zenbevo.webrtclib.model.IceServers
import com.zenbevo.webrtclib.model.User
import com.zenbevo.webrtclib.repository.LogRepository
import com.zenbevo.webrtclib.utils.Log
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

class UnityPlugin {

    /**
     * Cached after the first successful lookup in getActivity; release does not clear it.
     */
    private var _unityActivity: Activity? = null
    /**
     * Created by getRtcClient and set back to null by release.
     */
    private var _rtcClient: RTCClient? = null

    companion object{
        private const val TAG = "UnityPlugin"
        /**
         * Runs when the class is initialized, so the native setFrame below has an implementation
         * before it can be called.
         */
        init {
            System.loadLibrary("unityplugin")
        }

        /**
         * Implemented natively; it receives one frame as separate Y, U and V planes with their row
         * strides, plus the rotation and whether the frame comes from the local camera.
         */
        @JvmStatic
        external fun setFrame(id: String, width: Int, height: Int, yData: ByteBuffer, yStride: Int, uData: ByteBuffer, uStride: Int, vData: ByteBuffer, vStride: Int, rotation: Int, isSelf:Boolean)
    }

    /**
     * Gives the listener a holder object instead of the raw array.
     */
    class ByteArrayCallbackResult(var value: ByteArray)

    private var listener: UnityPluginListener? = null
    /**
     * One sink shared by every local camera session, reported with id "local" and isSelf true; its
     * callbacks relay first-frame and resolution events to the current listener.
     */
    private  val localRender: UnityPluginRender by lazy{
        UnityPluginRender("local", true,
            { id, isSelf ->
                listener?.onFirstFrameRendered(id, isSelf)
            },
            { id, isSelf, width, height, degrees ->
                listener?.onFrameResolutionChanged(id, isSelf, width, height, degrees)
            })
    }

    private var onlySWEncoder = false
    /**
     * Kept here so a client created later still receives them; null when the caller passed zero or
     * less.
     */
    private var defaultParamMaxVideoBitrate: Int? = null
    private var defaultParamMaxVideoFramerate: Int? = null

    /**
     * Filled in onAddRemoteStream and read by setRemoteVolume; closePeerConnection removes single
     * users and release empties it.
     */
    private val audioTrackMap = mutableMapOf<String, AudioTrack>()

    /**
     * Every event is dropped while no listener is set.
     */
    private val webrtcListener = object:RTCClient.WebRTCEventListener{
        override fun onOffer(targetId: String, sdp: String) {
            listener?.onOffer(targetId, sdp)
        }

        override fun onAnswer(targetId: String, sdp: String) {
            listener?.onAnswer(targetId, sdp)

        }

        override fun onIceCandidate(targetId: String, sdpMid: String, sdpMLineIndex: String, candidate: String) {
            listener?.onIceCandidate(targetId, sdpMid, sdpMLineIndex, candidate)
        }

        override fun onStats(targetUser: User, data: String) {
            listener?.onStats(targetUser.id, data)
        }

        override fun onMsgReceived(targetId: String, msg: String) {
            Log.d(TAG, "sendData onMsgReceived = $msg")
            listener?.onMsgReceived(targetId, msg)
        }

        override fun onDataReceived(targetId: String, data: ByteArray) {
            Log.d(TAG, "sendData onDataReceived size = ${data.size}")
            val callbackData = ByteArrayCallbackResult(data)

            listener?.onDataReceived(targetId, callbackData)
        }

        override fun onCameraSwitch(isFront: Boolean) {
            listener?.onCameraSwitch(isFront)
        }

        override fun onConnectionStateChanged(targetUser: User, state: ConnectionState) {
            listener?.onConnectionStateChanged(targetUser.id, state.name)
        }

        // A video track gets a new sink tagged with the remote id and isSelf false, and Unity is
        // told the stream exists. An audio track is only stored and replaces any earlier track for
        // that user. Null or other tracks are ignored.
        override fun onAddRemoteStream(targetUser: User, track: MediaStreamTrack?) {
            Log.d(TAG, "onAddRemoteStream")
            if (track is VideoTrack) {
                track.addSink(
                    UnityPluginRender(targetUser.id, false,
                        { id, isSelf ->
                            listener?.onFirstFrameRendered(id, isSelf)
                        },
                        { id, isSelf, width, height, degrees ->
                            listener?.onFrameResolutionChanged(id, isSelf, width, height, degrees)
                        })
                )
                listener?.onAddRemoteStream(targetUser.id)
            } else if (track is AudioTrack) {
                audioTrackMap[targetUser.id] = track
            }
        }
    }

    /**
     * Created on the first playMusic call.
     */
    private val player: MediaPlayer by lazy {
        MediaPlayer()
    }

    /**
     * Reads UnityPlayer's static currentActivity field by reflection and swallows any lookup
     * failure. The cache stays null after a failure, so the next call tries again.
     */
    fun getActivity(): Activity? {
        if (_unityActivity == null) {
            try {
                val clazz = Class.forName("com.unity3d.player.UnityPlayer")
                _unityActivity = clazz.getDeclaredField("currentActivity").get(clazz) as Activity
            } catch (classNotFoundException: ClassNotFoundException) {
            } catch (illegalAccessException: IllegalAccessException) {
            } catch (noSuchFieldException: NoSuchFieldException) {
            }
        }

        return _unityActivity
    }

    /**
     * Returns null while no activity is available. Otherwise it creates the client once, using the
     * current encoder flag and default limits, and attaches the event adapter. Because the flag is
     * read only here, changing it needs a release first.
     */
    private fun getRtcClient(): RTCClient? {
        val unityActivity = getActivity() ?: return null
        if(_rtcClient == null){
            _rtcClient = RTCClient(unityActivity.application, onlySWEncoder = onlySWEncoder)
            Log.d(TAG, "init RTCClient")
            _rtcClient?.apply {
                defaultMaxVideoBitrateKbps = defaultParamMaxVideoBitrate
                defaultMaxVideoFramerate = defaultParamMaxVideoFramerate
                webrtEventLister = webrtcListener
            }
        }
        return _rtcClient
    }

    fun showToast(content: String):Boolean {
        // Unity calls from its own thread, so the toast is shown on the UI thread.
        val activity = getActivity()
        activity?.runOnUiThread { Toast.makeText(activity, content, Toast.LENGTH_SHORT).show() }
        // Also sends a fixed message to a Unity object and fires the listener with test text; the
        // result is true in every case.
        UnityPlayer.UnitySendMessage("Main Camera", "FromAndroid", "hello unity i\'m android")

        listener?.onMsgReceived( "test"," msg from AAR - call showToast");

        return true
    }

    private fun playMusic(){
        Log.d("UnityPlugin", "playMusic")
        // Without an activity nothing plays.
        val afd = getActivity()?.assets?.openFd("record.m4a")
        if(afd != null){
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            player.prepare()
            player.start()
            player.isLooping = true
        }
    }

    /**
     * Only these two keys are recognized; any other key is just logged. The flags live on
     * RTCClient itself, not on this plugin's client.
     */
    fun setGlobalParameter(key:String, value:Boolean){
        Log.d(TAG, "set global $key to $value")
        if (key == "SUPPORT_VIDEO_TRACK") {
            RTCClient.SUPPORT_VIDEO_TRACK = value
        }else if(key == "SUPPORT_AUDIO_TRACK"){
            RTCClient.SUPPORT_AUDIO_TRACK = value
        }
    }

    /**
     * Unknown keys read as false.
     */
    fun getGlobalParameter(key:String):Boolean {
        return if (key == "SUPPORT_VIDEO_TRACK") {
            return RTCClient.SUPPORT_VIDEO_TRACK
        }else if(key == "SUPPORT_AUDIO_TRACK"){
            return RTCClient.SUPPORT_AUDIO_TRACK
        }else{
            false
        }
    }

    fun init(_onlySWEncoder: Boolean){
        // release resets the flag to false, so the new value must be stored after it; the next
        // getRtcClient then builds a client with that value.
        release()
        onlySWEncoder = _onlySWEncoder
    }

    fun setLogInfo(projectId:String, uid:String){
        LogRepository.setProjectID(projectId)
        LogRepository.setUid(uid)
    }

    /**
     * Gson throws on malformed JSON. Calling this also creates the client if none exists yet.
     */
    fun setIceServers(jsonServers: String){
        val gson = Gson()
        val iceServers: IceServers = gson.fromJson(jsonServers, IceServers::class.java)
        getRtcClient()?.setIceServers(iceServers.iceServers)
    }

    fun setListener(_listener: UnityPluginListener?) {
        Log.d("UnityPlugin", "setListener")
        this.listener = _listener
    }

    /**
     * The size is applied on every call, but an fps of zero or less keeps the client's current
     * frame rate.
     */
    fun startCamera(width: Int, height: Int, fps: Int = 0) {
        val activity = getActivity() ?: return
        getRtcClient()?.videoSize = Size(width, height)
        if (fps > 0) {
            getRtcClient()?.videoFps = fps
        }
        getRtcClient()?.startLocalVideoCapture(activity.applicationContext, localRender)
    }

    fun stopCamera(){
        // Returns early without an activity, so getRtcClient is not reached.
        getActivity() ?: return
        getRtcClient()?.stopLocalVideoCapture()
    }

    fun offer(targetUser: String) {
        getRtcClient()?.offer(User(targetUser))
    }

    fun answer(targetUser: String) {
        getRtcClient()?.answer(User(targetUser))
    }

    fun addRemoteSDP(targetUser: String, sdpType: String, sdpDesc: String) {
        getRtcClient()?.addRemoteSDP(
            User(targetUser),
            sdpType,
            sdpDesc
        )
    }

    fun addIceCandidate(
        provideId: String,
        sdpMid: String,
        sdpMLineIndex: Int,
        sdp: String
    ) {
        Log.d("UnityPlugin", "addIceCandidate")
        getRtcClient()?.addIceCandidate(
            provideId,
            sdpMid,
            sdpMLineIndex,
            sdp
        )
    }

    fun closeAllPeerConnection(){
        getRtcClient()?.closeAllPeerConnection()
    }

    /**
     * Audio tracks of the closed users are dropped, so setRemoteVolume then reports them as
     * missing.
     */
    fun closePeerConnection(targetUsers: List<String>) {
        val targetUserList: List<User> =
            targetUsers.map { User(it) }
        getRtcClient()?.closePeerConnection(targetUserList)
        for (i in targetUsers.indices) {
            audioTrackMap.remove(targetUsers[i])
        }
    }

    /**
     * Blocks the calling thread until the teardown has run on the main thread. The listener and
     * the cached activity are kept.
     */
    fun release() {
        Log.d("UnityPlugin", "release call")
        runBlocking(Dispatchers.Main) {
            Log.d("UnityPlugin", "release lib s")
            onlySWEncoder = false
            _rtcClient?.release()
            _rtcClient = null
            // Touching the lazy sink here creates it if the camera was never started.
            localRender.reset()
            audioTrackMap.clear()
            Log.d("UnityPlugin", "release lib e")
        }
        Log.d("UnityPlugin", "release call end")
    }

    /**
     * False when no client can be made.
     */
    fun enableVideo(videoEnabled: Boolean)
        = getRtcClient()?.enableVideo(videoEnabled)?:false


    fun enableAudio(audioEnabled: Boolean)
        = getRtcClient()?.enableAudio(audioEnabled)?:false

    fun switchCamera() {
        getRtcClient()?.switchCamera()
    }

    /**
     * Accepts 0 to 10 inclusive: 2.5 is applied, while 11 or -1 only logs an error, as does an
     * unknown user.
     */
    fun setRemoteVolume(targetUser: String, volume: Double){
        val track = audioTrackMap[targetUser]
        if(track == null){
            Log.e(TAG, "setRemoteVolume failed: no target user")
        }else if(volume > 10 || volume < 0){
            Log.e(TAG, "setRemoteVolume failed: volume value invalid")
        }else{
            track.setVolume(volume)
        }
    }

    /**
     * Values of zero or less become null; for example, (0, 500, 2000) passes min null, current 500
     * and max 2000. The result is false without a client.
     */
    fun setConnectionBandwidth(
        targetUser: String,
        min: Int,
        current: Int,
        max: Int
    )
        = getRtcClient()?.setConnectionBandwidth(
        targetUser,
        if(min<=0) null else min,
        if(current<=0) null else current,
        if(max<=0) null else max
    )?:false

    fun setVideoEncodingMaxBitrate(
        targetUser: String,
        max:Int
    )
            = getRtcClient()?.setVideoEncodingMaxBitrate(
            User(targetUser),
        if(max<=0) null else max
    )?:false

    fun setVideoEncodingFramerate(
        targetUser: String,
        max:Int
    )
            = getRtcClient()?.setVideoEncodingFramerate(
            User(targetUser),
            if(max<=0) null else max
        )?:false

    fun getSupportedEncoders() = getRtcClient()?.supportedEncoders()
    fun getSupportedHWEncoders() = getRtcClient()?.supportedHWEncoders()
    fun setPreferEncoder(encoder: String) = getRtcClient()?.setPreferEncoder(encoder)?:false
    fun disableDegradation(disabled: Boolean) {
        getRtcClient()?.disableDegradation = disabled
    }
    fun disablePushStream(targetUser: String, disabled: Boolean) = getRtcClient()?.disablePushStream(targetUser, disabled)?:false

    /**
     * Stored for clients made later and also pushed into the current one, which this call creates
     * if needed.
     */
    fun setDefaultEncodingParameters(maxBitrate: Int, maxFrameRate: Int){
        Log.d(TAG, "setDefaultEncodingParameters")
        defaultParamMaxVideoBitrate = if(maxBitrate > 0) maxBitrate else null
        defaultParamMaxVideoFramerate = if(maxFrameRate > 0) maxFrameRate else null

        getRtcClient()?.defaultMaxVideoBitrateKbps = defaultParamMaxVideoBitrate
        getRtcClient()?.defaultMaxVideoFramerate = defaultParamMaxVideoFramerate
    }

    /**
     * Affects only the thread that calls it, raising it to urgent-display priority and logging the
     * priority that results.
     */
    fun priorityUp(){
        Log.d(TAG, "setDefaultEncodingParameters")
        val tid = Process.myTid()
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)

        Log.e(TAG, "${tid} priority up to ${Process.getThreadPriority(tid)}")
    }

    /**
     * NEW when no client exists.
     */
    fun getConnectionState(targetUser: String) =  getRtcClient()?.getConnectionState(targetUser) ?: ConnectionState.NEW
    fun forceToUseTURNServer(force: Boolean) {
        getRtcClient()?.forceUseTURNServer = force
    }
    fun sendMsg(targetUser: String, msg: String): Boolean {
        Log.d(TAG, "sendMsg , $msg")
        return getRtcClient()?.sendMsg(User(targetUser), msg)?:false
    }
    fun sendData(targetUser: String, data:ByteArray) : Boolean{
        // Interpolating the array logs its reference, not its bytes.
        Log.d(TAG, "$targetUser, data = $data")
        val result = getRtcClient()?.sendData(User(targetUser), data)?:false
        Log.d(TAG, "sendData size = ${data.size}, result = ${result}")
        return result
    }
    /**
     * Uses the client's sendData overload that takes no user.
     */
    fun sendDataAll(data:ByteArray) : Boolean{
        Log.d(TAG, "sendDataAll")
        return getRtcClient()?.sendData(data)?:false
    }
}
