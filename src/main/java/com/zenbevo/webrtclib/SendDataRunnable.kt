/*
 * A Runnable that sends its byte array through the controller's sendData and logs the returned
 * result.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.RTCClient.PeerConnectionController
import com.zenbevo.webrtclib.utils.Log

class SendDataRunnable(private val controller: PeerConnectionController, private val data: ByteArray) : Runnable{
    override fun run() {
        val result = controller.sendData(data)
        Log.d("RTCClient", "sendData result = $result")
    }

}
