package com.zenbevo.webrtclib

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Base SDP observer with empty bodies, so subclasses override only the results they handle.
 */
open class AppSdpObserver : SdpObserver {
    /**
     * Empty bodies mean a failed create or set is ignored unless a subclass overrides it.
     */
    override fun onCreateSuccess(desc: SessionDescription?) {}

    override fun onSetSuccess() {}

    override fun onCreateFailure(reason: String?) {}

    override fun onSetFailure(reason: String?) {}
}
