/*
 * Builds a statistics summary for one peer connection on each tick. Each emit comes from the flow
 * in collectStats and requests a stats report. The callback scans that report for the selected
 * candidate pair and for the inbound and outbound RTP streams, then follows their ids to the
 * candidate and codec entries. It passes a multi-line text to the client's onStats listener for
 * the controller's target user. The two Ref holders last across emits, so each report's byte
 * counters are compared with the previous report's counters.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.utils.Log
import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class StatsTimerCollector(private val controller:RTCClient.PeerConnectionController,
                          private val client: RTCClient,
                          private val prevSentByte:Ref.ObjectRef<BigDecimal>,
                          private val prevReceivedByte:Ref.ObjectRef<BigDecimal>):FlowCollector<Long>{
    /**
     * The tick value is unused; if peerConnection is null, no report is requested and the tick
     * passes silently.
     */
    override suspend fun emit(value: Long) {
        controller.peerConnection?.getStats {
            it.statsMap.toMap().run {
                var candidateTag = ""
                var rtpOutboundAudio = ""
                var rtpOutboundVideo = ""
                var videoResultOutbound = ""
                var rtpInboundAudio = ""
                var rtpInboundVideo = ""
                var videoResultInbound = ""
                // When several entries pass the same test, the last one visited wins.
                for ((key, value) in this) {
                    if (value?.members?.containsKey("selectedCandidatePairId") == true) {
                        candidateTag = (value.members?.get("selectedCandidatePairId")).toString()
                    }

                    // Stores the stream's codecId rather than its own id, so later lookups with
                    // this value reach the codec entry that holds mimeType.
                    if (key != null && key.contains("RTCOutboundRTPAudioStream")) {
                        rtpOutboundAudio = value.members?.get("codecId").toString()
                    }

                    if (key != null && key.contains("RTCOutboundRTPVideoStream")) {
                        rtpOutboundVideo = value.members?.get("codecId").toString()
                        // Formatted as width x height, then frame rate, for example
                        // 1280x720,30.0fps; a missing member prints as null.
                        videoResultOutbound = "${value.members?.get("frameWidth")}x${value.members?.get("frameHeight")}," +
                            "${value.members?.get("framesPerSecond")}fps"
                    }

                    if (key != null && key.contains("RTCInboundRTPAudioStream")) {
                        rtpInboundAudio = value.members?.get("codecId").toString()
                    }

                    if (key != null && key.contains("RTCInboundRTPVideoStream")) {
                        rtpInboundVideo = value.members?.get("codecId").toString()
                        videoResultInbound =
                            "${value.members?.get("frameWidth")}x${value.members?.get("frameHeight")},${value.members?.get("framesPerSecond")}fps"
                    }
                }
                Log.d("Stats","=== selectedCandidatePairId = $candidateTag")
                Log.d("Stats","=== selectedCandidatePair = ${this[candidateTag]}")
                // The selected pair entry names the local and remote candidate entries, which
                // supply the type, ip and network shown below.
                val localCandidateId = this[candidateTag]?.members?.get("localCandidateId") ?: ""
                val remoteCandidateId =
                    this[candidateTag]?.members?.get("remoteCandidateId") ?: ""
                Log.d("Stats","=== localCandidate = ${this[localCandidateId]}")
                Log.d("Stats","=== remoteCandidate = ${this[remoteCandidateId]}")
                // These two lines print codec entries, because the variables hold codec ids.
                Log.d("Stats","=== RTCOutboundRTPAudioStream = ${this[rtpOutboundAudio]}")
                Log.d("Stats","=== RTCOutboundRTPVideoStream = ${this[rtpOutboundVideo]}")

                var sentByte = BigDecimal.ZERO
                this[candidateTag]?.members?.get("bytesSent")?.let {
                    // bytesSent is cumulative, so subtracting the previous report's value gives
                    // the bytes for the last tick. For example, previous 10000 and now 12500 gives
                    // 2500, shown below as 20000 after multiplying by 8. The first report after a
                    // restart shows the whole total.
                    sentByte = BigDecimal(it.toString()) - prevSentByte.element!!
                    prevSentByte.element = BigDecimal(it.toString())
                }
                var receivedByte = BigDecimal.ZERO
                // If the counter is absent, the delta stays zero and the stored previous value is
                // left unchanged.
                this[candidateTag]?.members?.get("bytesReceived")?.let {
                    receivedByte = BigDecimal(it.toString()) - prevReceivedByte.element!!
                    prevReceivedByte.element = BigDecimal(it.toString())
                }

                // The encoder tag is empty when isHWEncoder is null, (HW) when it is true and (SW)
                // otherwise. The decoder tag comes from controller.isHWDecoder, given the inbound
                // video mimeType.
                client.webrtEventLister?.onStats(
                    controller.targetUser,
                    "encode: $videoResultOutbound\n" +
                        "${this[rtpOutboundAudio]?.members?.get("mimeType")} | ${this[rtpOutboundVideo]?.members?.get("mimeType")}${if(client.isHWEncoder == null) "" else if (client.isHWEncoder == true) "(HW)" else "(SW)"}\n" +
                        "decode: $videoResultInbound\n" +
                        "${this[rtpInboundAudio]?.members?.get("mimeType")} | ${this[rtpInboundVideo]?.members?.get("mimeType")}${controller.isHWDecoder(
                            this[rtpInboundVideo]?.members?.get("mimeType").toString())}\n" +
                        "availableOutgoingBitrate: ${this[candidateTag]?.members?.get("availableOutgoingBitrate")}\n" +
                        "bytesSent(bps): ${sentByte * BigDecimal(8)}\n" +
                        "bytesReceived(bps): ${receivedByte * BigDecimal(8)}\n" +
                        "type(l/r): ${this[localCandidateId]?.members?.get("candidateType")}, ${this[remoteCandidateId]?.members?.get("candidateType")}\n" +
                        "local: ${this[localCandidateId]?.members?.get("ip")}, ${this[localCandidateId]?.members?.get("networkType")}\n" +
                        "remote: ${this[remoteCandidateId]?.members?.get("ip")}"
                )

                Log.d("Stats","=== RTCInboundRTPAudioStream = ${this[rtpInboundAudio]}")
                Log.d("Stats","=== RTCInboundRTPVideoStream = ${this[rtpInboundVideo]}")
            }
        }
    }
}
