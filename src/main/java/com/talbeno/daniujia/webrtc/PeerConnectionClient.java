/*
 * Runs one WebRTC peer connection for an audio call. The constructor builds it from WebRtcHelper's
 * ICE servers and adds a local stream with no tracks; then the caller calls createOffer, or the
 * callee calls setRemoteDescription with the offer and then createAnswer. SDPObserver sets each
 * created description as local. After each successful set, it decides whether to send the local
 * SDP and whether to add the remote candidates queued by addRemoteIceCandidate. SDP callbacks run
 * on the activity's UI thread and stop once close has nulled the connection or an error is
 * recorded.
 */
package com.talbeno.daniujia.webrtc;

import android.app.Activity;
import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

import java.util.LinkedList;

/**
 * Audio-only peer connection of one call. The caller creates the offer; the callee sets it as
 * remote description and answers. Local SDP, ICE candidates and ICE state reach
 * PeerConnectionEvents on the UI thread, since the screen touches its views there.
 */
public class PeerConnectionClient {
	private static final String TAG = "PCRTCClient";

	private Activity activity;
	private PeerConnectionEvents events;
	private PeerConnectionFactory factory;
	private PeerConnection peerConnection;
	private MediaConstraints sdpMediaConstraints;
	private final PCObserver pcObserver = new PCObserver();
	private final SDPObserver sdpObserver = new SDPObserver();
	/**
	 * Starts from the signaling parameters and is reset by createOffer (true) or createAnswer
	 * (false). onSetSuccess uses it to tell which set just finished.
	 */
	private boolean isInitiator;
	/**
	 * Set once, on the UI thread in reportError. Afterwards the public calls and SDP callbacks do
	 * nothing, and later errors go unreported.
	 */
	private boolean isError;
	private SessionDescription localSdp;
	// 远端描述设置完成前收到的候选先排队，之后再加入
	private LinkedList<IceCandidate> queuedRemoteCandidates = new LinkedList<IceCandidate>();

	/**
	 * Audio only: the two video renderers are not used, and startBitrate (a video send setting) has
	 * nothing to apply to.
	 */
	public PeerConnectionClient(Activity activity, VideoRenderer.Callbacks localRender,
			VideoRenderer.Callbacks remoteRender, WebRtcHelper.SignalingParameters signalingParameters,
			PeerConnectionEvents events, int startBitrate) {
		this.activity = activity;
		this.events = events;
		isInitiator = signalingParameters.initiator;

		factory = new PeerConnectionFactory();
		MediaConstraints pcConstraints = new MediaConstraints();
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		sdpMediaConstraints = new MediaConstraints();
		// OfferToReceiveAudio makes the offer ask to receive audio even though no local track is
		// added here.
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

		peerConnection = factory.createPeerConnection(signalingParameters.iceServers, pcConstraints, pcObserver);
		// The stream is added before any offer or answer exists, so it is part of the negotiated
		// session.
		peerConnection.addStream(factory.createLocalMediaStream("ARDAMS"));
		Log.d(TAG, "Peer connection created.");
	}

	public void createOffer() {
		if (peerConnection != null && !isError) {
			Log.d(TAG, "PC Create OFFER");
			isInitiator = true;
			peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
		}
	}

	public void createAnswer() {
		if (peerConnection != null && !isError) {
			Log.d(TAG, "PC create ANSWER");
			isInitiator = false;
			peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
		}
	}

	/**
	 * While the queue exists, candidates wait in it; once drainCandidates nulls it, they go
	 * straight to the connection. E.g. two candidates that arrive before the caller's answer is
	 * set are held, then added.
	 */
	public void addRemoteIceCandidate(IceCandidate candidate) {
		if (peerConnection != null && !isError) {
			if (queuedRemoteCandidates != null) {
				queuedRemoteCandidates.add(candidate);
			} else {
				peerConnection.addIceCandidate(candidate);
			}
		}
	}

	public void setRemoteDescription(SessionDescription sdp) {
		if (peerConnection != null && !isError) {
			Log.d(TAG, "Set remote SDP.");
			// The result comes back to sdpObserver. For the caller this set is the answer and
			// drains the queue; for the callee it is the offer and triggers nothing yet.
			peerConnection.setRemoteDescription(sdpObserver, sdp);
		}
	}

	/**
	 * The connection is disposed before the factory that made it. Nulling both makes a second
	 * close, later public calls and most observer callbacks do nothing.
	 */
	public void close() {
		Log.d(TAG, "Closing peer connection.");
		if (peerConnection != null) {
			peerConnection.dispose();
			peerConnection = null;
		}
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
	}

	/**
	 * Logs on the calling thread, but records and reports the error on the UI thread. There the
	 * isError check lets only the first error through, e.g. an ICE failure after an SDP error is
	 * only logged.
	 */
	private void reportError(final String errorMessage) {
		Log.e(TAG, "Peerconnection error: " + errorMessage);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isError) {
					isError = true;
					events.onPeerConnectionError(errorMessage);
				}
			}
		});
	}

	/**
	 * Adds the queued candidates in arrival order, then nulls the queue so a second call does
	 * nothing.
	 */
	private void drainCandidates() {
		if (queuedRemoteCandidates != null) {
			Log.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
			for (IceCandidate candidate : queuedRemoteCandidates) {
				peerConnection.addIceCandidate(candidate);
			}
			queuedRemoteCandidates = null;
		}
	}

	// Called on the signaling thread; everything is passed on on the UI thread.
	private class PCObserver implements PeerConnection.Observer {
		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (peerConnection != null) {
						events.onIceCandidate(candidate);
					}
				}
			});
		}

		@Override
		public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
			Log.d(TAG, "IceConnectionState: " + newState);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (peerConnection == null) {
						return;
					}
					if (newState == PeerConnection.IceConnectionState.CONNECTED) {
						events.onIceConnected();
					} else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
						events.onIceDisconnected();
					} else if (newState == PeerConnection.IceConnectionState.FAILED) {
						// FAILED goes through reportError, so it sets isError and is reported at
						// most once, like the SDP errors.
						reportError("ICE connection failed.");
					}
				}
			});
		}

		@Override
		public void onAddStream(final MediaStream stream) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (peerConnection != null) {
						events.onAddStream(stream);
					}
				}
			});
		}
	}

	// Local SDP is set as soon as it is created; once set it is sent, then the queued candidates go in.
	private class SDPObserver implements SdpObserver {
		@Override
		public void onCreateSuccess(final SessionDescription sdp) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (peerConnection == null || isError) {
						return;
					}
					if (localSdp != null) {
						reportError("Multiple SDP create.");
						return;
					}
					localSdp = sdp;
					Log.d(TAG, "Set local SDP from " + sdp.type);
					peerConnection.setLocalDescription(sdpObserver, sdp);
				}
			});
		}

		@Override
		public void onSetSuccess() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (peerConnection == null || isError) {
						return;
					}
					// Both setLocalDescription and setRemoteDescription end here with no sign of
					// which one finished, so the role and the description already in place tell
					// them apart.
					if (isInitiator) {
						// 主叫：先设本地offer并发出，收到answer设为远端后再加入候选
						if (peerConnection.getRemoteDescription() == null) {
							events.onLocalDescription(localSdp);
						} else {
							drainCandidates();
						}
					} else {
						// 被叫：先设远端offer，answer设为本地后发出并加入候选
						if (peerConnection.getLocalDescription() != null) {
							events.onLocalDescription(localSdp);
							drainCandidates();
						}
					}
				}
			});
		}

		@Override
		public void onCreateFailure(String error) {
			reportError("createSDP error: " + error);
		}

		@Override
		public void onSetFailure(String error) {
			reportError("setSDP error: " + error);
		}
	}

	/**
	 * Each method is called on the activity's UI thread. onLocalDescription fires at most once,
	 * since only one local description is accepted.
	 */
	public interface PeerConnectionEvents {
		void onLocalDescription(SessionDescription sdp);

		void onIceCandidate(IceCandidate candidate);

		void onIceConnected();

		void onIceDisconnected();

		void onAddStream(MediaStream stream);

		void onPeerConnectionError(String description);
	}
}
