package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import java.nio.ByteBuffer
import org.webrtc.DataChannel

/**
 * One named channel to a peer: messages go out on the local channel, and what the peer sends
 * arrives on the remote one and goes to the receiver with its bytes and binary flag.
 */
class DataChannelWrapper(
    val id: Int,
    val label: String,
    private val targetId: String,
    private val receiver: (ByteArray, Boolean) -> Unit
) {
    /**
     * Null until setLocal. While null, every send returns false.
     */
    private var local: DataChannel? = null

    fun setLocal(channel: DataChannel?) {
        local = channel
    }

    fun setRemote(channel: DataChannel?) {
        Log.d("RTCClient", "$label channel of $targetId: remote ${channel?.label()}")
        // A null channel registers nothing. The peer's messages reach the receiver only after this
        // observer is registered.
        channel?.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}

            override fun onStateChange() {}

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Copies exactly the bytes from the buffer's position to its limit.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                receiver(bytes, buffer.binary)
            }
        })
    }

    /**
     * Text goes out as UTF-8 and is marked as not binary.
     */
    fun sendMsg(msg: String): Boolean = send(msg.toByteArray(Charsets.UTF_8), false)

    fun sendData(data: ByteArray): Boolean = send(data, true)

    private fun send(bytes: ByteArray, binary: Boolean): Boolean {
        val channel = local ?: return false
        // Sends nothing and returns false unless the channel is OPEN, for example while it is
        // still connecting or after it has closed.
        if (channel.state() != DataChannel.State.OPEN) return false
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), binary))
    }
}
