// Stand-in for the old libjingle org.webrtc.PeerConnectionFactory: one "signaling thread" runs its connections' work.
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {

    private static volatile boolean initialized;

    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "signaling_thread");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Ignores every argument and always returns true, unlike the real call, which initializes
     * native Android globals.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration) {
        initialized = true;
        return true;
    }

    public PeerConnectionFactory() {
        if (!initialized) {
            throw new RuntimeException("Failed to initialize PeerConnectionFactory!");
        }
    }

    // No STUN/TURN here: iceServers are not contacted, only host candidates are gathered.
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(signalingThread, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public void dispose() {
        // Only stops the executor; the real dispose frees native resources.
        signalingThread.shutdown();
    }
}
