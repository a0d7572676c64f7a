package com.zenbevo.webrtclib.model

/**
 * A peer of a call, known by its id. Users with the same id compare equal.
 */
data class User(
    val id: String,
    val name: String? = null
)
