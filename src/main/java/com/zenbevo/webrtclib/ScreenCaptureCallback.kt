/*
 * Logs a debug message when the screen-capture MediaProjection stops and takes no other action.
 */
package com.zenbevo.webrtclib

import android.media.projection.MediaProjection
import com.zenbevo.webrtclib.utils.Log

class ScreenCaptureCallback : MediaProjection.Callback() {
    override fun onStop() {
        Log.d("RTCClient", "User revoked permission to capture the screen.")
    }


}
