/*
 * Holds one log record whose properties Gson maps to capitalized JSON keys such as ProjectId and
 * EventType.
 */
package com.zenbevo.webrtclib.model

import com.google.gson.annotations.SerializedName

/**
 * Project, version, platform, model, OS, device and event type must be given; severity, uid, event
 * time and the five generic params default to null, which Gson leaves out unless serializeNulls is
 * set.
 */
data class LogEvent(
    @SerializedName("ProjectId")
    val projectId: String,
    @SerializedName("LibraryVersion")
    val libraryVersion: String,
    @SerializedName("Severity")
    val severity: String? = null,
    @SerializedName("Platform")
    val platform: String,
    @SerializedName("Model")
    val model: String,
    @SerializedName("OsVersion")
    val osVersion: String,
    @SerializedName("DeviceId")
    val deviceId: String,
    @SerializedName("Uid")
    val uid: String? = null,
    @SerializedName("EventTime")
    val eventTime: String? = null,
    @SerializedName("EventType")
    val eventType: String,
    @SerializedName("Param1")
    val param1: String? = null,
    @SerializedName("Param2")
    val param2: String? = null,
    @SerializedName("Param3")
    val param3: String? = null,
    @SerializedName("Param4")
    val param4: String? = null,
    @SerializedName("Param5")
    val param5: String? = null
)
