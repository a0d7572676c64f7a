/*
 * Names six connection states, in declared order from NEW to CLOSED.
 */
package com.zenbevo.webrtclib.model

enum class ConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
}
