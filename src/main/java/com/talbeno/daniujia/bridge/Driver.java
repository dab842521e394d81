/*
 * Sets up a WebRTC call for one activity. prepare2CallOrAnswer records whether this side is the
 * caller, creates the audio manager and a WebRtcHelper wired to signalingEvents, and asks it to
 * initialise parameters. When onParamInitDone receives the signaling parameters, it starts the
 * audio manager and initialises WebRTC globals. It then builds a fresh PeerConnectionClient in
 * place of any earlier one and, if a peer is known, publishes a type 101 message with the local
 * user's details to that peer. Peer connection events go to the listener given at construction.
 */
package com.talbeno.daniujia.bridge;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.talbeno.daniujia.domain.MessageImpl;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.utils.SpecificJsonUtils;
import com.talbeno.daniujia.webrtc.PeerConnectionClient;
import com.talbeno.daniujia.webrtc.RTCAudioManager;
import com.talbeno.daniujia.webrtc.WebRtcHelper;

import org.webrtc.PeerConnectionFactory;

public class Driver {

    /**
     * Passed unchanged to the PeerConnectionClient built below; nothing in this class assigns it
     * after this initial 0.
     */
    private int startBitrate = 0;
    private PeerConnectionClient mPeerConnClient;
    private WebRtcHelper webRtcHelper;
    /**
     * Null until prepare2CallOrAnswer creates it, hence the null check in onParamInitDone.
     */
    public RTCAudioManager audioManager;
    public Activity activity;
    private WebRtcHelper.SignalingParameters signalingParameters;
    private PeerConnectionClient.PeerConnectionEvents peerConnectionEvents;
    private OtherInfo otherInfo;

    public Driver(Activity activity, PeerConnectionClient.PeerConnectionEvents peerConnectionEvents,
                  OtherInfo otherInfo) {
        this.activity = activity;
        this.peerConnectionEvents = peerConnectionEvents;
        this.otherInfo = otherInfo;
    }

    /**
     * Turns a false condition into a RuntimeException carrying msg, stopping the caller at that
     * point.
     */
    private static void abortUnless(boolean condition, String msg) {
        if (!condition) {
            throw new RuntimeException(msg);
        }
    }

    public WebRtcHelper.SignalingEvents signalingEvents = new WebRtcHelper.SignalingEvents() {

        @Override
        public void onParamInitDone(WebRtcHelper.SignalingParameters params) {
            System.out.println("onInitDone...");
            if (audioManager != null)
                audioManager.init();

            signalingParameters = params;
            // A false return becomes a RuntimeException here, so no client is built and nothing is
            // published.
            abortUnless(PeerConnectionFactory.initializeAndroidGlobals(
                    activity, true, false, true),
                    "Failed to initializeAndroidGlobals");

            // Closing the old client first means a repeated callback leaves only the newly built
            // client held.
            if (mPeerConnClient != null) {
                mPeerConnClient.close();
                mPeerConnClient = null;
            }
            mPeerConnClient = new PeerConnectionClient(activity,
                    null, null, signalingParameters,
                    peerConnectionEvents, startBitrate);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (otherInfo != null) {
                MessageImpl msg = new MessageImpl();
                msg.msgType = 101;
                msg.fromUser = UserModule.Instance.getUserInfo().getUsername();
                msg.toUser = otherInfo.username;
                msg.chatId = otherInfo.chatId;
                msg.name = UserModule.Instance.getUserInfo().getName();
                msg.head = UserModule.Instance.getUserInfo().getHead();
                msg.id = UserModule.Instance.getUserInfo().getUserId();
                msg.identity = UserModule.Instance.getUserInfo().getIdentity();
                // Sent only when a peer was given; the payload is the JSON built from msg,
                // addressed by the peer's username.
                MqttUtils.publish(msg.toUser, SpecificJsonUtils.generateRTCJson(msg), 0);
                System.out.println("publish webRtc");
            }
        }
    };

    public PeerConnectionClient getPeerConnectionClient() {
        // Null until onParamInitDone has run.
        return mPeerConnClient;
    }

    public WebRtcHelper getWebRtcHelper() {
        return webRtcHelper;
    }

    public OtherInfo getOtherInfo() {
        return otherInfo;
    }

    public void prepare2CallOrAnswer(boolean invicator) {
        // The flag is stored on UserModule before the helper is built, so it is already set when
        // initParams runs with the same value.
        UserModule.Instance.setInvicator(invicator);
        audioManager = RTCAudioManager.create(activity);
        webRtcHelper = new WebRtcHelper(signalingEvents);
        webRtcHelper.initParams(invicator);
    }

}
