// Stand-in for WebRTC's VideoDecoder, written for this project from its callers, which only tell
// the kinds of decoder apart.
package org.webrtc;

public interface VideoDecoder {}
