package com.talbeno.daniujia.webrtc;

import org.webrtc.PeerConnection;

import java.util.LinkedList;
import java.util.List;

/**
 * Builds the parameters a call's peer connection starts from and hands them to SignalingEvents on
 * the calling thread. No STUN/TURN server is configured, so only host candidates are exchanged.
 */
public class WebRtcHelper {

	private SignalingEvents events;

	public WebRtcHelper(SignalingEvents events) {
		this.events = events;
	}

	public void initParams(boolean initiator) {
		// The callback runs on the calling thread before initParams returns, and each call gets
		// its own new, empty and mutable server list.
		events.onParamInitDone(new SignalingParameters(new LinkedList<PeerConnection.IceServer>(), initiator));
	}

	public interface SignalingEvents {
		void onParamInitDone(SignalingParameters params);
	}

	/**
	 * Keeps the list it is given as it is, without copying it, so later changes to that list show
	 * through iceServers.
	 */
	public static class SignalingParameters {
		public final List<PeerConnection.IceServer> iceServers;
		public final boolean initiator; // 是否为主叫方

		public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator) {
			this.iceServers = iceServers;
			this.initiator = initiator;
		}
	}
}
