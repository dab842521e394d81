/*
 * Runs one voice call between this user and the peer in otherInfo, with a WebRTC peer connection
 * owned by Driver and signalling carried over MQTT. onCreate reads the intent, marks the user as
 * in a call and registers the MQTT callback and a phone-state receiver. If this side is the caller
 * it starts the call at once; otherwise the answer button starts it. Incoming MQTT messages feed
 * remote SDP and ICE candidates into the PeerConnectionClient, and its events publish local SDP
 * and candidates back to the peer. ICE connection starts a one-second timer, and close() reports
 * the time and finishes; onDestroy undoes every registration and resets the UserModule flags.
 */
package com.talbeno.daniujia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.bridge.Driver;
import com.talbeno.daniujia.domain.MessageImpl;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.renvator.voicechat.tools.ThreadWorker;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttMsgCallbackHandler;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SpecificJsonUtils;
import com.talbeno.daniujia.utils.TimeUtils;
import com.talbeno.daniujia.webrtc.PeerConnectionClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class RealTimeChatActivity extends AbsBaseActivity {

    /**
     * Any broadcast for this action ends the call through PhoneStateReceiver.
     */
    private final String PHONE_STATE = TelephonyManager.ACTION_PHONE_STATE_CHANGED;

	private RoundedImageView ivHead;
	private TextView tvHangUp;
	private TextView tvAnswer;
	private TextView tvCallTime;
	private TextView tvCallName;

	private Handler mHandler = new Handler();

	private Driver driver;
	/**
	 * Incremented once a second by timeRunnable after ICE connects; close() formats it for the
	 * result and converts it to minutes for the server.
	 */
	private int callSeconds;
	private OtherInfo otherInfo;

	/**
	 * Set on the first ICE connection, after which the answer button toggles the speaker instead
	 * of starting the answer.
	 */
	private boolean isInTalk;

	/**
	 * Copied from UserModule once in onCreate; when true, this side starts the call itself and the
	 * answer button is hidden.
	 */
	private boolean invicator;

	private int serviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_realtimechat);

		Intent it = getIntent();
		if (it != null) {
			// A value of 0 means there is no service record, so sendCallTime2Server sends nothing.
			serviceId = it.getIntExtra("com.talbeno.daniujia.extra.LAST_SER_ID", 0);
			// initView reads fields of otherInfo straight away, so the intent must carry this
			// extra.
			otherInfo = it.getParcelableExtra("com.talbeno.daniujia.extra.CHAT_INFO");
		}

		callSeconds = 0;
		// Reset to false in onDestroy, together with the inviter flag.
		UserModule.Instance.setIsInCall(true);
		invicator = UserModule.Instance.isInvicator();
		initView(invicator);

		// The event listener is a field initialiser, so it already exists here; initView must run
		// first because it dereferences otherInfo.
		driver = new Driver(this, mPeerConnectionEvents, otherInfo);

		// Keyed by this activity's hashCode; onDestroy clears it with the same key.
		MqttUtils.setRealTimeChatCallback(realTimeChatCallback, this.hashCode());

		if (invicator) {
			prepare2Call();
		}

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(PHONE_STATE);
		registerReceiver(psr, iFilter);
	}

	/**
	 * The caller sees otherInfo.username and has no answer button; the callee sees otherInfo.name.
	 */
	void initView(boolean invicator) {
		ivHead = (RoundedImageView) findViewById(R.id.iv_head);
		DisplayUtil.display(otherInfo.head).resize(ScreenUtils.dip2px(60), ScreenUtils.dip2px(60)).into(ivHead);

		tvHangUp = (TextView) findViewById(R.id.tv_hang_up);
		tvAnswer = (TextView) findViewById(R.id.tv_speaker);
		tvCallTime = (TextView) findViewById(R.id.tv_chat_time);
		tvCallName = (TextView) findViewById(R.id.tv_chat_name);

		tvHangUp.setOnClickListener(onClickListener);
		tvAnswer.setOnClickListener(onClickListener);

		if (invicator) {
			tvAnswer.setVisibility(View.GONE);
			tvCallName.setText(otherInfo.username);
		} else {
			tvCallName.setText(otherInfo.name);
		}
		tvCallTime.setText("等待接听");
	}
	
	/**
	 * Sends the MQTT close message, queues the minute report, then returns the formatted call time
	 * as the result before finishing.
	 */
	private void close(){
		MqttUtils.sendCloseMsg(driver);
		sendCallTime2Server();
		Intent data = new Intent();
		data.putExtra("com.talbeno.daniujia.extra.PHONE_CALL_TIME", TimeUtils.second2TimeStr(callSeconds));
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	void sendCallTime2Server() {
		// Integer division plus one, so 0 s gives 1 minute, 59 s gives 1, 60 s gives 2 and 125 s
		// gives 3.
		if (serviceId != 0) {
			// The POST is synchronous, so it runs on ThreadWorker; an IOException is only printed.
			ThreadWorker.execute(new Runnable() {
				@Override
				public void run() {
					String url = Config.WEB_API_SERVER + "/user/networkcall/servicerecord";
					FormEncodingBuilder param = new FormEncodingBuilder();
					param.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
					param.add("service_id", String.valueOf(serviceId));
					param.add("servicetime", String.valueOf(callSeconds / 60 + 1));
					try {
						OkHttpClientManager.getInstance(activity).postSyncWithToken(url, param);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Every one of the three call states closes the call, so any phone-state broadcast other than
	 * a new outgoing call ends this session.
	 */
	public class PhoneStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				switch (tm.getCallState()) {
				case TelephonyManager.CALL_STATE_IDLE:
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					close();
					break;
				default:
					break;
				}
			}
		}
	}

	PhoneStateReceiver psr = new PhoneStateReceiver();

	/**
	 * Posted without delay on connection, so callSeconds is 1 at once, then it reschedules itself
	 * every 1000 ms until onDestroy removes it.
	 */
	Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			callSeconds++;
			tvCallTime.setText(TimeUtils.second2TimeStr(callSeconds));
			mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Before connection the answer button starts answering and disables itself until
	 * onIceConnected re-enables it; after connection it toggles the speaker.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_hang_up:
				close();
				break;
			case R.id.tv_speaker:
				if (isInTalk) {
					driver.audioManager.openOrCloseSpeaker();
				} else {
					driver.prepare2CallOrAnswer(invicator);
					tvCallTime.setText("正在为您接通");
					tvAnswer.setClickable(false);
				}
				break;
			default:
				break;
			}
		}
	};

	public void prepare2Call() {
		// Only starts when the peer has a username and Driver exists.
		if (!TextUtils.isEmpty(otherInfo.username) && driver != null) {
			driver.prepare2CallOrAnswer(true);
		}
	}

	/**
	 * Signalling from the peer: a call request makes this side create an offer, call-start
	 * messages carry an offer, an answer or a candidate, and call-end closes the screen.
	 */
	MqttMsgCallbackHandler.MqttRealTimeChatCallback realTimeChatCallback = new MqttMsgCallbackHandler.MqttRealTimeChatCallback() {
		@Override
		public void onCallReq(String msg) {
			tvCallTime.setText("正在为您接通");
			driver.getPeerConnectionClient().createOffer();
		}

		@Override
		public void onCallStart(String msg) {
			try {
				JSONObject contentJson = new JSONObject(msg).getJSONObject("content");
				String contentType = contentJson.getString("type");
				System.out.println("oncall start" + contentType);

				// Content types other than offer, answer and candidate are ignored; a malformed
				// message is only printed.
				if (contentType.equals("offer")) {
					String remoteSDP = contentJson.getString("sdp");
					// Only the remote offer has its transport profile rewritten; an answer's SDP
					// is used as received.
					remoteSDP = remoteSDP.replace("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");
					SessionDescription description = new SessionDescription(
							SessionDescription.Type.fromCanonicalForm(contentType), remoteSDP);

					driver.getPeerConnectionClient().setRemoteDescription(description);

					// Must precede createAnswer, because onLocalDescription reads this flag to
					// label the local SDP "answer" and to choose from and to users.
					UserModule.Instance.setInvicator(false);
					driver.getPeerConnectionClient().createAnswer();
				} else if (contentType.equals("answer")) {
					SessionDescription description = new SessionDescription(
							SessionDescription.Type.fromCanonicalForm(contentType),
							contentJson.getString("sdp"));
					driver.getPeerConnectionClient().setRemoteDescription(description);
				} else if (contentType.equals("candidate")) {
					IceCandidate iceCandidate = new IceCandidate((String) contentJson.get("ID"),
							contentJson.getInt("label"), (String) contentJson.get("candidate"));
					driver.getPeerConnectionClient().addRemoteIceCandidate(iceCandidate);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCallEnd(String msg) {
			try {
				String from = new JSONObject(msg).getString("from");
				// End messages from anyone but this peer are ignored.
				if (otherInfo.username.equals(from)) {
					close();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stops the timer, detaches the MQTT callback, closes the peer connection, unregisters the
	 * phone receiver and clears both UserModule flags.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(timeRunnable);
		MqttUtils.setRealTimeChatCallback(null, this.hashCode());
		if (driver != null && driver.getPeerConnectionClient() != null) {
			driver.getPeerConnectionClient().close();
		}
		unregisterReceiver(psr);
		UserModule.Instance.setInvicator(false);
		UserModule.Instance.setIsInCall(false);
	}

	/**
	 * Callbacks from PeerConnectionClient; only local descriptions and ICE candidates are sent on,
	 * the rest are printed.
	 */
	private PeerConnectionClient.PeerConnectionEvents mPeerConnectionEvents = new PeerConnectionClient.PeerConnectionEvents() {

		@Override
		public void onPeerConnectionError(String description) {
			System.out.println("onPeerConnectionError..." + description);
		}

		@Override
		public void onLocalDescription(SessionDescription sdp) {
			System.out.println("onLocalDescription...");
			// Returns without sending if otherInfo is missing or Driver has no WebRTC helper.
			if (otherInfo == null) {
				System.out.println("onLocalDescription ... otherInfo not exist!!!");
				return;
			}

			if (driver.getWebRtcHelper() == null) {
				return;
			}

			// Send offer or answer to the remote participant.
			MessageImpl msg = new MessageImpl();

			String type;
			// The inviter sends "offer" from itself to the peer; otherwise "answer" with fromUser
			// set to the peer and toUser to this user, as the code assigns.
			if (UserModule.Instance.isInvicator()) {
				type = "offer";
			} else {
				type = "answer";
			}

			if (UserModule.Instance.isInvicator()) {
				msg.fromUser = UserModule.Instance.getUserInfo().getUsername();
				msg.toUser = otherInfo.username;
			} else {
				msg.fromUser = otherInfo.username;
				msg.toUser = UserModule.Instance.getUserInfo().getUsername();
			}
			msg.msgType = 100;

			JSONObject content = new JSONObject();
			try {
				content.put("type", type);
				content.put("sdp", sdp.description);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			msg.content = content;

			// Published on the peer's username topic as msgType 100 with content {type, sdp}.
			MqttUtils.publish(otherInfo.username, SpecificJsonUtils.generateRTCJson(msg), 0);
		}

		@Override
		public void onIceDisconnected() {
			System.out.println("onIceDisconnected...");
		}

		@Override
		public void onIceConnected() {
			System.out.println("onIceConnected...");
			boolean wasInTalk = isInTalk;
			isInTalk = true;

			// From here the answer button becomes the speaker toggle.
			tvAnswer.setVisibility(View.VISIBLE);
			tvAnswer.setText("免提");
			tvAnswer.setClickable(true);
			tvCallTime.setVisibility(View.VISIBLE);
			// ICE connected again after a drop: the timer already running goes on as it is.
			if (!wasInTalk) {
				mHandler.post(timeRunnable);
			}

			Drawable drawable = getResources().getDrawable(R.drawable.img_device_speaker);
			// setCompoundDrawables uses the bounds already set, so they are sized to the
			// drawable's minimum size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tvAnswer.setCompoundDrawables(null, drawable, null, null);
		}

		@Override
		public void onIceCandidate(IceCandidate candidate) {
			System.out.println("onIceCandidate...");
			// Each local candidate goes to the peer over MQTT as it is found.
			MqttUtils.sendCandidate(candidate, driver);
		}

		@Override
		public void onAddStream(MediaStream stream) {
			System.out.println("onAddStream...");
		}
	};
}
