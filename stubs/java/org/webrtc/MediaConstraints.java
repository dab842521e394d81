// Stand-in for the old libjingle org.webrtc.MediaConstraints.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Unlike libjingle's, neither class here overrides toString.
 */
public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();

    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();
}
