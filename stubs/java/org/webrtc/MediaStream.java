// Stand-in for the old libjingle org.webrtc.MediaStream: a labelled stream without tracks (no audio here).
package org.webrtc;

public class MediaStream {

    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
