/*
 * One server entry: a URL string plus optional username and credential, both defaulting to null.
 */
package com.zenbevo.webrtclib.model

data class Server(
    val urls: String,
    val username: String? = null,
    val credential: String? = null
)
