// Stand-in for WebRTC's MediaConstraints, written for this project from its callers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    /**
     * WebRTC's also has an optional list.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
