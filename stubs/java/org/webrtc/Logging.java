// Stand-in for WebRTC's Logging, written for this project from its callers: it keeps the
// severity; the loopback writes no log.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity debugOutputSeverity;

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutputSeverity = severity;
    }
}
