// Stand-in for the old libjingle org.webrtc.PeerConnection: offer/answer state machine, SDP text and host ICE candidates, no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

/**
 * Work runs on the factory's signaling thread and observers are called there, as in libjingle.
 * A local description makes one host candidate on 127.0.0.1; ICE reports CHECKING then CONNECTED
 * once both descriptions are applied (signaling stable) and a remote candidate has been added.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Lacks libjingle's COMPLETED and CLOSED states.
     */
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED
    }

    /**
     * Holds only three of libjingle's callbacks; signaling, gathering, stream removal, data
     * channel and renegotiation events are never reported.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);
    }

    private enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    private static final Random random = new Random();

    private final Executor signalingThread;

    private final Observer observer;

    private final boolean dtls;

    private final long sessionId = random.nextLong() & Long.MAX_VALUE;

    private final String iceUfrag = randomString(4);

    private final String icePwd = randomString(24);

    private final String fingerprint;

    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();

    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();

    private volatile SignalingState signalingState = SignalingState.STABLE;

    private volatile SessionDescription localDescription;

    private volatile SessionDescription remoteDescription;

    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    private boolean gathered;

    PeerConnection(Executor signalingThread, MediaConstraints constraints, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
        dtls = isTrue(constraints, "DtlsSrtpKeyAgreement");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // The fingerprint is random bytes, not the hash of a certificate as in libjingle.
            sb.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        fingerprint = sb.toString();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addStream(final MediaStream stream) {
        post(new Runnable() {
            @Override
            public void run() {
                localStreams.add(stream);
            }
        });
        // Always true, whereas libjingle can report false when it refuses the stream.
        return true;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    sdpObserver.onCreateFailure("CreateOffer called in wrong state: HAVE_REMOTE_OFFER");
                    return;
                }
                // Video is never offered; OfferToReceiveVideo and video tracks are ignored, unlike
                // libjingle.
                boolean audio = !localStreams.isEmpty() || isTrue(constraints, "OfferToReceiveAudio");
                String profile = dtls ? "UDP/TLS/RTP/SAVPF" : "RTP/SAVPF";
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                        sdp(true, audio, profile)));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                    return;
                }
                // The answer takes the media and profile the offer has.
                String profile = null;
                for (String line : remoteDescription.description.split("\r?\n")) {
                    if (line.startsWith("m=audio ")) {
                        profile = line.split(" ")[2];
                    }
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        sdp(false, profile != null, profile)));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
                    signalingState = SignalingState.HAVE_LOCAL_OFFER;
                } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    signalingState = SignalingState.STABLE;
                } else {
                    sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm()
                            + " sdp: Called in wrong state: " + signalingState);
                    return;
                }
                localDescription = sdp;
                sdpObserver.onSetSuccess();
                if (!gathered && sdp.description.contains("\nm=")) {
                    // Only one host candidate, on loopback with a random port, is ever reported;
                    // libjingle gathers one per network interface plus any from ICE servers.
                    gathered = true;
                    observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:" + random.nextInt(Integer.MAX_VALUE)
                            + " 1 udp 2122260223 127.0.0.1 " + (10000 + random.nextInt(50000)) + " typ host generation 0"));
                }
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                // Only the v=0 prefix is checked; libjingle parses the whole SDP and rejects
                // malformed text.
                if (!sdp.description.startsWith("v=0")) {
                    error = "Failed to parse SessionDescription.";
                } else if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
                    signalingState = SignalingState.HAVE_REMOTE_OFFER;
                } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                    signalingState = SignalingState.STABLE;
                } else {
                    error = "Called in wrong state: " + signalingState;
                }
                if (error != null) {
                    sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: " + error);
                    return;
                }
                remoteDescription = sdp;
                // The remote streams are the labels listed in "a=msid-semantic: WMS ...".
                for (String line : sdp.description.split("\r?\n")) {
                    // Streams come from the msid-semantic labels alone; libjingle builds them from
                    // the per-track msid lines.
                    if (line.startsWith("a=msid-semantic:")) {
                        String[] labels = line.substring("a=msid-semantic:".length()).trim().split(" ");
                        for (int i = 1; i < labels.length; i++) {
                            observer.onAddStream(new MediaStream(labels[i]));
                        }
                    }
                }
                sdpObserver.onSetSuccess();
                checkConnected();
            }
        });
    }

    public boolean addIceCandidate(final IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // The candidate text is never parsed, unlike libjingle, which rejects malformed
                // candidates.
                remoteCandidates.add(candidate);
                checkConnected();
            }
        });
        return true;
    }

    // Closes the connection; queued work is dropped and the observer is not called any more.
    public void dispose() {
        signalingState = SignalingState.CLOSED;
    }

    private void post(final Runnable work) {
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (signalingState != SignalingState.CLOSED) {
                    work.run();
                }
            }
        });
    }

    private void checkConnected() {
        if (iceConnectionState == IceConnectionState.NEW && signalingState == SignalingState.STABLE
                && localDescription != null && remoteDescription != null && gathered && !remoteCandidates.isEmpty()) {
            // No connectivity check is made, and DISCONNECTED or FAILED is never reported.
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
        }
    }

    private String sdp(boolean offer, boolean audio, String profile) {
        StringBuilder sb = new StringBuilder("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (audio) {
            sb.append("a=group:BUNDLE audio\r\n");
        }
        sb.append("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sb.append(' ').append(stream.label());
        }
        sb.append("\r\n");
        if (audio) {
            // Only opus is listed and no a=ssrc lines are written, unlike libjingle's fuller SDP.
            sb.append("m=audio 9 ").append(profile).append(" 111\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                    .append("a=ice-pwd:").append(icePwd).append("\r\n");
            if (dtls) {
                sb.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                        .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n");
            }
            sb.append("a=mid:audio\r\n")
                    .append(localStreams.isEmpty() ? "a=recvonly\r\n" : "a=sendrecv\r\n")
                    .append("a=rtcp-mux\r\n")
                    .append("a=rtpmap:111 opus/48000/2\r\n");
        }
        return sb.toString();
    }

    private static boolean isTrue(MediaConstraints constraints, String key) {
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<MediaConstraints.KeyValuePair>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (pair.getKey().equals(key)) {
                return "true".equals(pair.getValue());
            }
        }
        return false;
    }

    private static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
