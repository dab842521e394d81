// Stand-in for the old libjingle org.webrtc.VideoRenderer: only the Callbacks type (no video on this device).
package org.webrtc;

public class VideoRenderer {

    /**
     * Declares no renderFrame method, unlike the library's interface.
     */
    public interface Callbacks {
    }
}
