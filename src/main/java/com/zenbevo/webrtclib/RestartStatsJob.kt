/*
 * Replaces any running stats polling job for a peer connection with a new one whose byte counters
 * start at zero.
 */
package com.zenbevo.webrtclib

import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.restartStatsJob(controller:RTCClient.PeerConnectionController,
                                                    client: RTCClient){
    // Waiting for the old job to finish means two pollers never report for the same connection at
    // once.
    controller.statsJob?.cancelAndJoin()
    val sentByte : Ref.ObjectRef<BigDecimal> = Ref.ObjectRef<BigDecimal>().apply { element = BigDecimal.ZERO }
    val receivedByte : Ref.ObjectRef<BigDecimal> = Ref.ObjectRef<BigDecimal>().apply { element = BigDecimal.ZERO }
    controller.statsJob = launch {
        collectStats(controller,client,sentByte,receivedByte)
    }
}
