package com.zenbevo.webrtclib.sdptransform

/**
 * Parses an SDP into its m= sections and writes it back. Only the format list of each m= line can
 * change; every other line is written as it was, with CRLF line ends.
 */
class SdpTransform {

    /**
     * One m= section: "m=<type> <port> <protocol> <payloads>".
     */
    class Media(
        val type: String,
        internal val port: String,
        internal val protocol: String,
        var payloads: String?,
        internal val lineIndex: Int
    )

    class Session(internal val lines: List<String>, val media: List<Media>)

    fun parse(sdp: String): Session {
        /**
         * Accepts CRLF or LF. A trailing line end leaves an empty last element, which is kept so
         * that write puts the final CRLF back.
         */
        val lines = sdp.split(Regex("\r?\n"))
        val media = lines.withIndex().filter { it.value.startsWith("m=") }.map { (index, line) ->
            val parts = line.substring(2).split(" ", limit = 4)
            // A short m= line gets an empty port and protocol and null payloads.
            Media(parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" }, parts.getOrNull(3), index)
        }
        return Session(lines, media)
    }

    fun write(session: Session): String {
        val lines = session.lines.toMutableList()
        session.media.forEach {
            // listOfNotNull leaves out null payloads, so no trailing space is written.
            lines[it.lineIndex] = listOfNotNull("m=${it.type}", it.port, it.protocol, it.payloads).joinToString(" ")
        }
        return lines.joinToString("\r\n")
    }
}
