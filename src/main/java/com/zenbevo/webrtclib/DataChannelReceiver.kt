/*
 * Passes each data-channel message as raw bytes, with the peer's user id, to the client's event
 * listener if set, logging only its size.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.RTCClient.PeerConnectionController
import com.zenbevo.webrtclib.utils.Log

internal class DataChannelReceiver(
        private val client: RTCClient,
        private val controller: PeerConnectionController
) : (ByteArray, Boolean) -> Unit {

    override fun invoke(data: ByteArray, isBinary: Boolean) {
        Log.d("RTCClient", "data Channel: receive data size: ${data.size}")
        client.webrtEventLister?.onDataReceived(controller.targetUser.id, data)
    }
}
