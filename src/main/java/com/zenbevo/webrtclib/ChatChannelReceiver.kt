/*
 * Decodes each chat-channel message as a UTF-8 string, logs it, and passes it with the peer's user
 * id to the client's event listener if one is set.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.RTCClient.PeerConnectionController
import com.zenbevo.webrtclib.utils.Log

internal class ChatChannelReceiver(
        private val client: RTCClient,
        private val controller: PeerConnectionController)
    : (ByteArray, Boolean) -> Unit {
    override fun invoke(data: ByteArray, isBinary: Boolean) {
        String(data).apply {
            Log.d("RTCClient", "chat Channel: receive msg: $this")
            client.webrtEventLister?.onMsgReceived(controller.targetUser.id, this)
        }
    }
}
