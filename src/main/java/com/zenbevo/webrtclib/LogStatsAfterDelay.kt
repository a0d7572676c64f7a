/*
 * Builds a one-off diagnostic log entry for a connection. After a delay it requests WebRTC stats
 * and finds the codec ids of the outbound and inbound audio and video streams and the selected
 * candidate pair. It then resolves those ids through the same stats map to log mime types and
 * candidate details.
 */
package com.zenbevo.webrtclib

import com.zenbevo.webrtclib.RTCClient.PeerConnectionController
import com.zenbevo.webrtclib.utils.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

// Waits two seconds, then logs the codecs and the selected candidate pair of this connection.
internal suspend fun PeerConnectionController.logStatsAfterDelay(client: RTCClient) {
    delay(TimeUnit.SECONDS.toMillis(2))
    this.peerConnection?.getStats { stats ->
        var selectedCandidatePairId = ""
        var audioEncoderId = ""
        var videoEncoderId = ""
        var audioDecoderId = ""
        var videoDecoderId = ""
        stats.statsMap.toMap().also {map ->
            for ((key, value) in map.entries) {
                // Any report carrying selectedCandidatePairId sets the value, so the last one seen
                // in iteration order wins.
                value?.members?.let { if (it.containsKey("selectedCandidatePairId")) {
                    selectedCandidatePairId = "${it["selectedCandidatePairId"]}"
                } }
                // Reports are picked by a substring of their stats id. The stored value is the
                // codec report's id, or the text null when the member is missing.
                if(key.contains("RTCOutboundRTPAudioStream")) {
                    audioEncoderId = "${value.members?.get("codecId")}"
                }
                if(key.contains("RTCOutboundRTPVideoStream")) {
                    videoEncoderId = "${value.members?.get("codecId")}"
                }
                if(key.contains("RTCInboundRTPAudioStream")) {
                    audioDecoderId = "${value.members?.get("codecId")}"
                }
                if(key.contains("RTCInboundRTPVideoStream")) {
                    videoDecoderId = "${value.members?.get("codecId")}"
                }
            }

            // The candidate reports are reached through the selected pair, so both ids are empty
            // when no pair was found.
            val localCandidateId = "${map[selectedCandidatePairId]?.members?.get("localCandidateId") ?: ""}"
            val remoteCandidateId = "${map[selectedCandidatePairId]?.members?.get("remoteCandidateId") ?: ""}"
            // The encoder is tagged (HW) or (SW) from client.isHWEncoder, and left untagged when
            // that is null.
            Log.event("Connection", "INFO", "uid=${targetUser.id}",
                    "encode: ${map[audioEncoderId]?.members?.get("mimeType")} | ${map[videoEncoderId]?.members?.get("mimeType")}${if(client.isHWEncoder==null) "" else if(client.isHWEncoder!!) "(HW)" else "(SW)"}\n" +
                    "decode:${map[audioDecoderId]?.members?.get("mimeType")} | ${map[videoDecoderId]?.members?.get("mimeType")}${this.isHWDecoder("${map[videoDecoderId]?.members?.get("mimeType")}")}",
                    "type(l/r): ${map[localCandidateId]?.members?.get("candidateType")}, ${map[remoteCandidateId]?.members?.get("candidateType")}\n",
                    "local: ${map[localCandidateId]?.members?.get("ip")}, ${map[localCandidateId]?.members?.get("networkType")}\n",
                    "remote: ${map[remoteCandidateId]?.members?.get("ip")}")
        }
    }
}
