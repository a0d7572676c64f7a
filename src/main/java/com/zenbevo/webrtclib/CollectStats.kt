package com.zenbevo.webrtclib

import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.onEach

/**
 * This emits an effectively endless count, waits via waitOneSecond before each value, and polls stats
 * on every tick. It returns only when the coroutine is cancelled.
 */
internal suspend fun collectStats(controller: RTCClient.PeerConnectionController,
                         client: RTCClient,
                         prevSentByte:Ref.ObjectRef<BigDecimal>,
                         prevReceivedByte:Ref.ObjectRef<BigDecimal>){
    ((0..Long.MAX_VALUE)).asSequence()
        .asFlow()
        .onEach{waitOneSecond(it)}
        .collect(StatsTimerCollector(controller,client,prevSentByte,prevReceivedByte))
}
