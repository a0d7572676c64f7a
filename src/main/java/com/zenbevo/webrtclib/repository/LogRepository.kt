/*
 * Builds a LogEvent from the stored project id, uid and device id plus build and device details,
 * and appends it as one JSON line to the log file. init has to run first, because it sets the file
 * and event returns without writing while the file is null. The setters and event are synchronized
 * on the object, so a line is written whole before another begins.
 */
package com.zenbevo.webrtclib.repository

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.gson.Gson
import com.zenbevo.MJS.BuildConfig
import com.zenbevo.webrtclib.model.LogEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records log calls and events as LogEvent JSON, one line each, in a file in the app's files
 * directory. Calls made before init have nowhere to go and are dropped.
 */
object LogRepository {
    const val FILE_NAME = "webrtc_events.log"

    private val gson = Gson()
    private var file: File? = null
    private var deviceId = ""
    private var projectId = ""
    private var uid: String? = null

    /**
     * Kept for the TURN server in use; never written to the log.
     */
    private var credential: Pair<String, String>? = null

    @Synchronized
    fun init(context: Context) {
        file = File(context.filesDir, FILE_NAME)
        // When ANDROID_ID is missing, the device id is left as an empty string rather than null.
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    @Synchronized
    fun setProjectID(projectId: String) {
        this.projectId = projectId
    }

    @Synchronized
    fun setUid(uid: String) {
        this.uid = uid
    }

    @Synchronized
    fun setCredential(username: String, credential: String) {
        this.credential = username to credential
    }

    /**
     * The type is passed through as the event type, the severity is always ERROR, and the tag and
     * message become the first two params.
     */
    fun log(type: String, tag: String, msg: String) {
        event(type, "ERROR", tag, msg)
    }

    @Synchronized
    fun event(
        type: String,
        severity: String?,
        param1: String? = null,
        param2: String? = null,
        param3: String? = null,
        param4: String? = null,
        param5: String? = null
    ) {
        val target = file ?: return
        // The time is formatted by a new formatter on each call, in local time with a numeric zone
        // offset such as +0000.
        val event = LogEvent(
            projectId = projectId,
            libraryVersion = BuildConfig.VERSION_NAME,
            severity = severity,
            platform = "Android",
            model = Build.MODEL,
            osVersion = Build.VERSION.RELEASE,
            deviceId = deviceId,
            uid = uid,
            eventTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date()),
            eventType = type,
            param1 = param1,
            param2 = param2,
            param3 = param3,
            param4 = param4,
            param5 = param5
        )
        // Gson leaves null params out of the JSON by default, so a reader has to expect missing
        // keys. appendText creates the file on the first write.
        target.appendText(gson.toJson(event) + "\n")
    }
}
