/*
 * Wraps a list of Server entries under one iceServers property.
 */
package com.zenbevo.webrtclib.model

data class IceServers(
    val iceServers: List<Server>
)
