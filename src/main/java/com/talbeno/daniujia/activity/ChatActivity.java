/*
 * Shows one chat conversation: stored messages are read from the local database 20 at a time by
 * loadRunnable, passed through callback to mHandler on the main thread, and drawn by ChatAdapter
 * with one row layout per msgTypeView value 0 to 9. Outgoing text, image and order messages go to
 * the end of msgList and into tempChatDetailList, are published with MqttUtils, and get their send
 * state from chatCallback.onSend, which finds them by timestamp. tempChatDetailList is written to
 * the database in onStop. Image files also feed a full-screen ViewPager through list_pic and
 * picPaths. onCreate registers the MQTT and MsgHelper callbacks that onDestroy removes.
 */
package com.talbeno.daniujia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvator.voicechat.VoiceChat;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.FileStorage;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.BaseDialog;
import com.talbeno.daniujia.dlgs.BaseMsgDlg;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.ChatServerDetail;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.domain.SimpleOrder;
import com.talbeno.daniujia.domain.UserInfo;
import com.talbeno.daniujia.domain.resp.ServiceProductVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.renvator.voicechat.tools.ThreadWorker;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttMsgCallbackHandler;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;
import com.talbeno.daniujia.sort.MessageSort;
import com.talbeno.daniujia.ui.views.PhotoDialog;
import com.talbeno.daniujia.ui.views.XListView;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.BitmapUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.ImageUtils;
import com.talbeno.daniujia.utils.LocalStorageUtils;
import com.talbeno.daniujia.utils.QiniuDownloadUtil;
import com.talbeno.daniujia.utils.QiniuUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SpecificJsonUtils;
import com.talbeno.daniujia.utils.TimeUtils;
import com.talbeno.daniujia.utils.WUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 聊天详情界面， 分为左, 右, 文字, 图片, 系统, 问题等多种item
 * 
 */
@SuppressLint("HandlerLeak")
public class ChatActivity extends AbsBaseActivity {
	private XListView xlvChat;
	private ImageView ivCamera;
	private ViewPager ivBigImage;
	private LinearLayout llNoServiceTip;
	private RelativeLayout rlServicePrice;
	private EditText etContent;
	private TextView tvSend, tvTitle, tvCallPrice, tvBuyService, tvNoServiceTip;
	private ImageView ivRight, ivMore, ivBack, ivCloseCallPrice;

	private OtherInfo otherInfo; // 聊天信息属性的封装
	private UserInfo userInfo;
	private ChatServerDetail csd; // 聊天服务的详细信息封装
	/**
	 * Role of the local user in this chat, compared with IDENTITY_IN_CHAT_USER (1) and
	 * IDENTITY_IN_CHAT_EXPERT (2); it comes from csd.servidentity in onCreate and is read again
	 * when an order message (type 10) refreshes csd.
	 */
	private int identity;

	/**
	 * Image file of the message being sent; startCamera sets it before launching the camera, so
	 * that TAKE_PHOTO_REQ_CODE in onActivityResult can read the path the camera wrote to.
	 */
	private File photoFile;
	private final int TAKE_PHOTO_REQ_CODE = 1000, PICK_PHOTO_REQ_CODE = 1001;
	private final int END_SERVER_REQ_CODE = 1002, PHONE_CALL_REQ_CODE = 1003;
	/**
	 * REFRESH_CHAT_STATE is not a request code: it is a mHandler message that reruns
	 * checkChatState on the main thread after a network callback.
	 */
	private final int GO_TO_CLASSIFY = 1004, REFRESH_CHAT_STATE = 1005;
	private final int LOAD_DATA_CODE = 100, UPLOAD_IMAGE_FAIL = 101;
	private final int IDENTITY_IN_CHAT_USER = 1, IDENTITY_IN_CHAT_EXPERT = 2;
	/**
	 * EVERY_LOAD_COUNT is the page size loadRunnable asks the database for. REFRESH_ADAPTER,
	 * CHATADAPTER_NOTIFY, LOAD_DATA_CODE and UPLOAD_IMAGE_FAIL are the what codes mHandler
	 * switches on, so each needs its own value.
	 */
	private final int EVERY_LOAD_COUNT = 20, REFRESH_ADAPTER = 30, CHATADAPTER_NOTIFY = 40;

	/**
	 * Page now selected in ivBigImage, kept up to date by selectListener.onPageSelected and
	 * compared in doImageClick to decide whether the pager has to move.
	 */
	private int currentIndex = 0; // 查看大图上时当前索引
	/**
	 * Row position saved by doClassifyClick, so the GO_TO_CLASSIFY result knows which question row
	 * the chosen category belongs to.
	 */
	private int clickPosition; // 点击分类时位置

	private Dialog photoDialog;
	private View dialogContentView;
	private LayoutInflater dialogInflater;
	private Button btnCancelImage, btnCamera, btnAlbum;

	/**
	 * Backing list of ChatAdapter, indexed by list position. Every code path that changes it must
	 * call adapter.notifyDataSetChanged, directly or through CHATADAPTER_NOTIFY, before the list
	 * is laid out again.
	 */
	private List<ChatDetail> msgList = new ArrayList<ChatDetail>(); // 保存所有最新聊天消息
	/**
	 * Messages created or received while the screen is open, still held by reference here; onStop
	 * saves them all with DataSupport.saveAll, and send results and read receipts update them
	 * alongside the matching msgList entries.
	 */
	private List<ChatDetail> tempChatDetailList = new ArrayList<ChatDetail>(); // 保存未持久化的消息

	private ChatAdapter adapter;
	/**
	 * Pages of the full-screen image pager, one ImageView per image; SampleSizeImage adds to it
	 * and ReSendImageMsg rebuilds it.
	 */
	private List<ImageView> list_pic = new ArrayList<ImageView>();
	private ImageAdapter image_adapter;

	/**
	 * Maps each image page to its file path. Key 0 holds the newest path, while list_pic keeps the
	 * newest page at its end, and doImageClick uses this mirrored order to find a page.
	 */
	private SparseArray<String> picPaths;

	private String question; // 提问内容
	private int questionId; // 提问ID
	/**
	 * Number of stored rows loaded so far; zero tells loadRunnable and LOAD_DATA_CODE that this is
	 * the first page.
	 */
	private int loadIndex = 0; // 分页加载数据索引
	/**
	 * Set once the first page has come back, or when the load callback gets null; until then the
	 * send button and the camera and album buttons do nothing.
	 */
	private boolean isLoadCompleted = false; // 是否加载完毕
	/**
	 * When false, the next onResume keeps tempChatDetailList instead of clearing it and then sets
	 * the flag back to true, so it covers one resume only.
	 */
	private boolean isNeedCleanTempMsg = true; // 是否需要清除未持久化消息的缓存
	/**
	 * Taken from the intent; when true, sendCheckMsg runs once after the first page has been
	 * loaded and then the flag is cleared.
	 */
	private boolean needSendCheckMsg; // 是否需要发送确认消息

	/**
	 * True between onPause and onResume; onRecvChat checks it to keep messages received while
	 * paused from being cleared on resume.
	 */
	private boolean isPause = false; // 是否暂停

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chat);
		Intent intent = getIntent();
		if (intent == null)
			return;

		// Without the chat info extra or a logged-in user, onCreate returns here, before the MQTT
		// callback, the views and the first load are set up.
		otherInfo = intent.getParcelableExtra("com.talbeno.daniujia.extra.CHAT_INFO");
		userInfo = UserModule.Instance.getUserInfo();
		if (otherInfo == null || userInfo == null)
			return;

		// csd must be present in the intent, because its servidentity is read on the next line and
		// checkChatState dereferences it.
		csd = intent.getParcelableExtra("com.talbeno.daniujia.extra.SERVER_DETAIL");
		identity = csd.servidentity;
		question = intent.getStringExtra("com.talbeno.daniujia.extra.QUESTION");
		questionId = otherInfo.questionId;
		needSendCheckMsg = intent.getBooleanExtra("com.talbeno.daniujia.extra.NEED_SEND_CHECK_MSG", false);
		// The callback is registered under this activity's hashCode, and onDestroy clears it with
		// the same key.
		MqttUtils.setChatCallback(chatCallback, hashCode());
		initView();
		// The first page query runs on a worker thread; its rows reach the UI through
		// callback.onLoad and the LOAD_DATA_CODE message.
		ThreadWorker.execute(loadRunnable);
		VoiceChat.init(activity, FileStorage.APP_VOICE_DIR);
		// Registers this activity with MsgHelper, which delivers the messages listed in the @OnMsg
		// annotation on onMsgCallback; unRegistMsg in onDestroy undoes this.
		MsgHelper.getInstance().registMsg(this);
		System.out.println("me" + identity + "---duifang" + otherInfo.identity);
	}

	/**
	 * 初始化ＵＩ
	 */
	void initView() {
		xlvChat = (XListView) findViewById(R.id.xlv_chat_detail);
		ivCamera = (ImageView) findViewById(R.id.iv_camera);
		ivBigImage = (ViewPager) findViewById(R.id.iv_big_image);
		llNoServiceTip = (LinearLayout) findViewById(R.id.ll_no_service_tip);
		rlServicePrice = (RelativeLayout) findViewById(R.id.rl_chat_price);
		etContent = (EditText) findViewById(R.id.et_chat_content);
		// Multi-line input that grows up to five lines and wraps instead of scrolling sideways, as
		// set by the calls that follow.
		etContent.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_VARIATION_NORMAL);
		etContent.setGravity(Gravity.TOP);
		etContent.setSingleLine(false);
		etContent.setMaxLines(5); // 设置最大行数为5
		etContent.setHorizontallyScrolling(false);
		tvSend = (TextView) findViewById(R.id.tv_send_msg);

		ivMore = (ImageView) findViewById(R.id.iv_title_more);
		ivRight = (ImageView) findViewById(R.id.iv_title_right);
		ivBack = (ImageView) findViewById(R.id.iv_title_back);
		// The pager adapter reads list_pic directly, so pages appear only after
		// image_adapter.notifyDataSetChanged, which the REFRESH_ADAPTER message triggers.
		image_adapter = new ImageAdapter();
		ivBigImage.setAdapter(image_adapter);
		ivBigImage.setOnPageChangeListener(selectListener);

		// Must exist before SampleSizeImage runs, because loaded and received images add their
		// paths here.
		picPaths = new SparseArray<String>();

		ivBack.setVisibility(View.VISIBLE);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvCallPrice = (TextView) findViewById(R.id.tv_chat_call_price);
		ivCloseCallPrice = (ImageView) findViewById(R.id.iv_close_chat_price);
		tvBuyService = (TextView) findViewById(R.id.tv_buy_chat_service);
		tvNoServiceTip = (TextView) findViewById(R.id.tv_no_service_tip);

		// 检查服务状态
		checkChatState();

		ivRight.setOnClickListener(onClickListener);
		ivMore.setOnClickListener(onClickListener);
		ivBack.setOnClickListener(onClickListener);
		tvSend.setOnClickListener(onClickListener);
		ivCamera.setOnClickListener(onClickListener);
		ivCloseCallPrice.setOnClickListener(onClickListener);
		ivBigImage.setOnClickListener(onClickListener);
		etContent.addTextChangedListener(contentWatcher);

		// Pulling up to load more is turned off; only pull-down refresh remains, and it fetches
		// older messages through xListener.
		xlvChat.setPullLoadEnable(false);
		xlvChat.setDivider(null);
		adapter = new ChatAdapter(activity);
		xlvChat.setAdapter(adapter);
		xlvChat.setXListViewListener(xListener);
	}

	/**
	 * 检查服务状态
	 */
	void checkChatState() {
		// customercare selects one of three header layouts: 1 shows only a phone button, 2 hides
		// both title buttons and the price bar, and any other value falls through to the
		// role-based layout. Views that a branch does not touch keep the state an earlier call
		// gave them.
		if (csd.customercare == 1) { // 返回是否为客服消息
			ivMore.setVisibility(View.GONE);
			ivRight.setVisibility(View.VISIBLE);
			ivRight.setImageResource(R.drawable.img_chat_phone_exp_p);
			ivRight.setEnabled(true);
			rlServicePrice.setVisibility(View.GONE);
			tvTitle.setText(otherInfo.username);
		} else if (csd.customercare == 2) {
			ivMore.setVisibility(View.GONE);
			ivRight.setVisibility(View.GONE);
			rlServicePrice.setVisibility(View.GONE);
			if (otherInfo.name != null) {
				tvTitle.setText(otherInfo.name);
			} else {
				tvTitle.setText(otherInfo.username);
			}
		} else {
			// With no current service type chosen, the type of the first service in servicelist is
			// used; canCommonChatWithoutCS is trusted to mean the list has an entry.
			if (csd.curServType == 0 && csd.canCommonChatWithoutCS()) {
				csd.curServType = csd.servicelist.get(0).servicetype;
			}

			// The per-minute call price bar stays visible only when voice chat is possible and the
			// local user is in the user role.
			if (!csd.canVoiceChat()) { // 不能网络通话
				rlServicePrice.setVisibility(View.GONE);
			} else {
				if (identity == IDENTITY_IN_CHAT_USER) {
					tvCallPrice.setText("网络通话：" + csd.telservprice + "元/分钟");
				} else {
					rlServicePrice.setVisibility(View.GONE);
				}
			}

			if (identity == IDENTITY_IN_CHAT_USER) { // 用户身份
				tvTitle.setText(otherInfo.name);
				ivMore.setVisibility(View.GONE);
				ivRight.setImageResource(R.drawable.img_chat_phone_uer_p);
				if (!csd.canCommomChat()) {
					llNoServiceTip.setVisibility(View.VISIBLE);// 尚未购买或过期
					tvBuyService.setOnClickListener(onClickListener);
					tvNoServiceTip.setText("您还没有购买这位专家的图文咨询，还\n不能与他进行聊天咨询");
				} else {
					llNoServiceTip.setVisibility(View.GONE);
				}
			} else if (identity == IDENTITY_IN_CHAT_EXPERT) { // 专家身份
				// An expert chatting with another expert (other side identity 2) gets the buyer
				// layout: a purchase tip when plain chat is not allowed, and otherwise the call
				// button under ivMore and end service under ivRight.
				if (otherInfo.identity == 2) {
					tvTitle.setText(otherInfo.name);
					if (!csd.canCommomChat()) {
						ivMore.setVisibility(View.GONE);
						ivRight.setImageResource(R.drawable.img_chat_phone_uer_p);

						llNoServiceTip.setVisibility(View.VISIBLE);// 尚未购买或过期
						tvBuyService.setOnClickListener(onClickListener);
						tvNoServiceTip.setText("您还没有购买这位专家的图文咨询，还\n不能与他进行聊天咨询");
					} else {
						ivMore.setVisibility(View.VISIBLE);
						ivMore.setImageResource(R.drawable.img_chat_phone_exp_p);

						llNoServiceTip.setVisibility(View.GONE);
						ivRight.setImageResource(R.drawable.img_chat_end_server_p);
					}

				} else {
					// Expert facing a user: the call button is enabled only if voice chat is
					// possible, and the end-service icon shows the pressed or normal image
					// depending on canEndServer.
					tvTitle.setText(otherInfo.username);

					llNoServiceTip.setVisibility(View.GONE);
					ivMore.setVisibility(View.VISIBLE);
					if (csd.canVoiceChat()) {
						ivMore.setEnabled(true);
						ivMore.setImageResource(R.drawable.img_chat_phone_exp_p);
					} else {
						ivMore.setEnabled(false);
						ivMore.setImageResource(R.drawable.img_chat_phone_exp_n);
					}

					if (csd.canEndServer()) {
						ivRight.setEnabled(true);
						ivRight.setImageResource(R.drawable.img_chat_end_server_p);
					} else {
						ivRight.setEnabled(true);
						ivRight.setImageResource(R.drawable.img_chat_end_server_n);
					}
				}
			}
		}
	}

	/**
	 * 检查哪些消息已被阅读，并回应确认信息
	 */
	private void sendCheckMsg() {
		// Sends at most one read confirmation: it walks from the newest message back to the newest
		// one written by the other side, confirms it if unread, marks it read in memory and in the
		// database row with its id, and stops at that message either way.
		if (msgList == null || otherInfo == null)
			return;

		for (int i = msgList.size() - 1; i >= 0; i--) {
			// Rows without a username are skipped, so the equals call below never runs on null.
			if (msgList.get(i).getUsername() == null) {
				continue;
			}

			if (msgList.get(i).getUsername().equals(otherInfo.username)) {
				if (!msgList.get(i).isRead()) {
					MqttUtils.sendCheckMsg(msgList.get(i), otherInfo);
					msgList.get(i).setRead(true);
					msgList.get(i).update(msgList.get(i).getId());
				}
				break;
			}
		}
	}

	/**
	 * 向客服发送问题描述
	 * */
	void sendPreMsg2CustomService() {
		// Builds the question message for customer service. The content is JSON made from
		// questionId and question, and msgType 3 with view 0 makes getView render it as a right
		// text row decoded by generateQuestionContent.
		ChatDetail msg = new ChatDetail();
		msg.setChatId(otherInfo.chatId);
		msg.setHead(userInfo.getHead());
		msg.setContent(SpecificJsonUtils.generateQueJsonStr(questionId, question));
		msg.setMsgType(3); // 提问类型
		msg.setMsgTypeView(0);
		msg.setTime(new Date().getTime());
		// State 6 shows the sending spinner until onSend finds this message by its time and sets 0
		// or 7.
		msg.setMsgState(6);
		msg.setUsername(userInfo.getUsername());
		msgList.add(msg);
		adapter.notifyDataSetChanged();
		tempChatDetailList.add(msg);
		MqttUtils.sendChatMsg(msg, otherInfo);
	}

	/**
	 * 向专家发送用户问题
	 */
	void sendPreMsgFirst() {
		// Sent on the first load when the chat is not with customer service: the user's question
		// as a plain text row, followed by sendPreMsgSecond.
		ChatDetail firstMsg = new ChatDetail();
		firstMsg.setChatId(otherInfo.chatId);
		firstMsg.setHead(userInfo.getHead());
		firstMsg.setContent("您的提问：" + question);
		firstMsg.setMsgType(1);
		firstMsg.setMsgTypeView(0);
		firstMsg.setTime(new Date().getTime());
		firstMsg.setMsgState(6);
		firstMsg.setUsername(userInfo.getUsername());
		msgList.add(firstMsg);
		adapter.notifyDataSetChanged();
		tempChatDetailList.add(firstMsg);
		MqttUtils.sendChatMsg(firstMsg, otherInfo);
	}

	/**
	 * 向专家发送服务须知
	 */
	void sendPreMsgSecond() {
		ChatDetail secondMsg = new ChatDetail();
		secondMsg.setHead(userInfo.getHead());
		secondMsg.setChatId(otherInfo.chatId);
		secondMsg.setMsgState(6);
		secondMsg.setUsername(userInfo.getUsername());
		secondMsg.setTime(new Date().getTime());
		// Users send an order card (type 10, view 4) built from csd, which case 4 of getView
		// parses back into a SimpleOrder; experts send a plain greeting text instead.
		if (identity == IDENTITY_IN_CHAT_USER) {
			secondMsg.setContent(SpecificJsonUtils.generateContentFromCSD(csd));
			secondMsg.setMsgType(10); // 用户订单
			secondMsg.setMsgTypeView(4);
		} else if (identity == IDENTITY_IN_CHAT_EXPERT) {
			secondMsg.setContent("我可以帮您解答");
			secondMsg.setMsgType(1);
			secondMsg.setMsgTypeView(0);
		}

		msgList.add(secondMsg);
		adapter.notifyDataSetChanged();
		tempChatDetailList.add(secondMsg);
		MqttUtils.sendChatMsg(secondMsg, otherInfo);
	}

	/**
	 * 专家的结束服务消息
	 * 
	 * @param serType
	 * @param orderId
	 */
	void sendEndMsg(int serType, int orderId) {
		// Only the expert role produces an end-of-service card: type 11 in a right system row,
		// with content built from the service type and order id so doSysIconClick can recover the
		// order id.
		if (identity == IDENTITY_IN_CHAT_EXPERT) {
			ChatDetail endMsg = new ChatDetail();
			endMsg.setChatId(otherInfo.chatId);
			endMsg.setHead(userInfo.getHead());
			endMsg.setContent(SpecificJsonUtils.generateOrderFromInt(serType, orderId));
			endMsg.setMsgType(11); // 专家订单
			endMsg.setMsgTypeView(4);
			endMsg.setTime(new Date().getTime());
			endMsg.setMsgState(6);
			endMsg.setUsername(userInfo.getUsername());
			msgList.add(endMsg);
			adapter.notifyDataSetChanged();// 适配器刷新列表
			tempChatDetailList.add(endMsg);
			MqttUtils.sendChatMsg(endMsg, otherInfo);
		}
	}

	/**
	 * 设置ListView滚动的位置
	 */
	void listviewScrollPos(final int pos) {
		// Delayed by 100 ms and posted to the list, so the selection is applied after the row
		// added by notifyDataSetChanged has been laid out.
		xlvChat.postDelayed(new Runnable() {
			@Override
			public void run() {
				xlvChat.setSelection(pos);
			}
		}, 100);
	}

	XListView.IXListViewListener xListener = new XListView.IXListViewListener() {

		@Override
		public void onRefresh() {
			// Pull-down refresh loads an older page 2 seconds later; because it posts to mHandler,
			// this run of loadRunnable and its database query happen on the main thread, unlike
			// the first load in onCreate.
			mHandler.postDelayed(loadRunnable, 2000);
		}

		@Override
		public void onLoadMore() {
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		
		// Broadcasts message 304 through MsgHelper each time the screen starts; read receipts for
		// the newest incoming message are then sent.
		MsgHelper.getInstance().sendMsg(304);

		sendCheckMsg();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;

		// Re-enabled because a click on iv_title_more disables it before opening the call screen.
		ivMore.setEnabled(true);
		if (tempChatDetailList == null) {
			tempChatDetailList = new ArrayList<ChatDetail>();
		}

		// onStop has already saved these messages, so the list is normally cleared here.
		// onActivityResult and onRecvChat while paused turn the flag off so that messages added
		// just before this resume are kept for the next save.
		if (isNeedCleanTempMsg) {
			tempChatDetailList.clear();
		} else {
			isNeedCleanTempMsg = true;
		}

		checkChatState(); // 再次检查服务
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves every message collected since the last resume in one batch; rows that were sending
		// keep whatever state they had.
		if (tempChatDetailList.size() > 0) {
			DataSupport.saveAll(tempChatDetailList);
		}

		// 保存界面最后一个聊天记录
		if (msgList != null && msgList.size() > 0) {
			// The newest row is cloned and given the other side's head, id and username, so the
			// saved chat record shows the other party. Its display name is the other side's name
			// for experts and the username for users.
			ChatDetail chatDetail = (ChatDetail) msgList.get(msgList.size() - 1).clone();
			chatDetail.setHead(otherInfo.head);
			chatDetail.setUserId(otherInfo.userId);
			chatDetail.setUsername(otherInfo.username);
			if (identity == IDENTITY_IN_CHAT_EXPERT) {
				chatDetail.setName(otherInfo.name);
			} else if (identity == IDENTITY_IN_CHAT_USER) {
				chatDetail.setName(otherInfo.username);
			}
			LocalStorageUtils.saveChatRecord(chatDetail, true);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters with the same hashCode key used in onCreate, so later MQTT messages no
		// longer reach this destroyed screen.
		MqttUtils.setChatCallback(null, hashCode());
		MsgHelper.getInstance().unRegistMsg(this);
	}

	/**
	 * 刷新订单状态
	 */
	void doRefreshOrder() {
		// Fetches the current service detail for this chat from the user id and chatId; the
		// response replaces csd and redraws the header, but identity is left as it was.
		String url = String.format(Config.WEB_API_SERVER + "/user/chat/needinfo/%s/%s",
				UserModule.Instance.getUserInfo().getUserId(), otherInfo.chatId);

		OkHttpClientManager.getInstance(activity).getWithToken(url,
				new OkHttpClientManager.ResultCallback<ChatServerDetail>() {

					@Override
					public void onResponse(ChatServerDetail result) {
						csd = result;
						checkChatState();
					}
				});
	}

	/**
	 * 产生一条文字消息, 并通知适配器刷新界面
	 * 
	 * @param content
	 */
	private void generateTextMsg(String content) {
		// Shared by the send button, the resend buttons and the call start and end notes. The new
		// row goes to the end of msgList, is kept for saving, is published over MQTT and is
		// scrolled into view.
		ChatDetail chatDetail = new ChatDetail();
		chatDetail.setHead(userInfo.getHead());
		chatDetail.setContent(content);
		chatDetail.setChatId(otherInfo.chatId);
		chatDetail.setMsgType(1);
		chatDetail.setMsgTypeView(0);
		chatDetail.setTime(new Date().getTime()); // 发送时间
		chatDetail.setMsgState(6);
		chatDetail.setUsername(userInfo.getUsername());
		msgList.add(chatDetail);
		adapter.notifyDataSetChanged();

		tempChatDetailList.add(chatDetail);
		MqttUtils.sendChatMsg(chatDetail, otherInfo);
		listviewScrollPos(msgList.size() - 1);
	}

	/**
	 * 打开相册
	 */
	void startAlbum() {
		PhotoDialog.dismissDialog(photoDialog);
		ImageUtils.launchGallery(activity, PICK_PHOTO_REQ_CODE);
	}

	/**
	 * 启动相机
	 */
	void startCamera() {
		PhotoDialog.dismissDialog(photoDialog);
		File imageDir = new File(FileStorage.APP_IMG_DIR);
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file name starts with elapsedRealtime, so each capture gets a new file, and
		// EXTRA_OUTPUT makes the camera write the full image to it instead of returning a
		// thumbnail.
		photoFile = new File(FileStorage.APP_IMG_DIR, SystemClock.elapsedRealtime() + "_dnj.jpg");
		Uri uri = Uri.fromFile(photoFile);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, TAKE_PHOTO_REQ_CODE);
	}

	/**
	 * 启动实时通话页面
	 */
	void gotoPhone() {// 跳转的时进入语音的界面 实时消息
		// Opens the call screen for the last bought call service, then posts a text note in the
		// chat; when the call screen returns RESULT_OK with data, the PHONE_CALL_REQ_CODE branch
		// posts the matching end note.
		Intent intent = new Intent(this, RealTimeChatActivity.class);
		intent.putExtra("com.talbeno.daniujia.extra.LAST_SER_ID", csd.lastbuytelservid);
		intent.putExtra("com.talbeno.daniujia.extra.CHAT_INFO", otherInfo);
		UserModule.Instance.setInvicator(true);
		startActivityForResult(intent, PHONE_CALL_REQ_CODE);
		generateTextMsg("拨打网络通话");// 聊天页面生成请求网络通话的消息
	}

	/**
	 * 查看订单列表
	 */
	void gotoOrderList() {
		Intent orderListIntent = new Intent(activity, PhoneOrderListActivity.class);
		orderListIntent.putExtra("com.talbeno.daniujia.extra.CHAT_ID", otherInfo.chatId);
		startActivityForResult(orderListIntent, END_SERVER_REQ_CODE);
	}

	/**
	 * 跳转到订单详情页面
	 */
	void gotoOrderDetail(int orderId) { // 跳转到订单详情
		// Order id 0 means no order and is ignored. The extra is sent as a long; experts open
		// ChatOrderDetailActivity, users open OrderUnfinishedActivity, and any other role opens
		// nothing.
		if (orderId == 0)
			return;

		Intent orderIntent = null;
		if (identity == IDENTITY_IN_CHAT_EXPERT) { // 专家
			orderIntent = new Intent(activity, ChatOrderDetailActivity.class);
		} else if (identity == IDENTITY_IN_CHAT_USER) { // 用户
			orderIntent = new Intent(activity, OrderUnfinishedActivity.class);
		} else {
			return;
		}
		orderIntent.putExtra("com.talbeno.daniujia.extra.ORDER_ID", ((long) orderId));
		startActivity(orderIntent);
	}

	/**
	 * 当startActivityForResult收到resultCode == RESULT_OK时执行回调
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Only successful results are handled, so a cancelled camera, album or order screen
		// changes nothing.
		if (resultCode != RESULT_OK)
			return;

		// Keeps the messages created below from being cleared by the onResume that follows this
		// callback.
		isNeedCleanTempMsg = false;
		switch (reqCode) {
		case TAKE_PHOTO_REQ_CODE: // 拍照
			// The image message is created and uploaded first; the pager page is added only if the
			// file exists on disk.
			generateImageMsg(photoFile.getAbsolutePath());
			if (photoFile.exists()) {
				SampleSizeImage(photoFile, false);
				}
			break;
		case PICK_PHOTO_REQ_CODE: // 从相册取得
			Uri selectedImage = data.getData();
			// The album result is a content Uri, so its file path is read from the MediaStore DATA
			// column; an empty cursor leaves the path null and nothing is sent.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null,
					null);
			boolean found = cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = found ? cursor.getString(columnIndex) : null;
			cursor.close();
			if (picturePath == null) // 取不到图片的路径
				break;
			photoFile = new File(picturePath);
			generateImageMsg(picturePath);
			if (photoFile.exists()) {
				SampleSizeImage(photoFile, false);
			}
			break;
		case END_SERVER_REQ_CODE: // 结束服务
			// The order list screen returns the finished order's id and service type; an expert
			// then posts an end card, and order id 0 posts nothing.
			if (data != null) {
				if (identity == IDENTITY_IN_CHAT_EXPERT) { // 专家
					int orderId = data.getIntExtra("com.talbeno.daniujia.extra.ORDER_ID", 0);
					int serType = data.getIntExtra("com.talbeno.daniujia.extra.SERVER_TYPE", 0);
					if (orderId != 0) {
						sendEndMsg(serType, orderId);
					}
				}
			}
			break;
		case PHONE_CALL_REQ_CODE:
			if (data != null) {
				String content = "结束网络通话";
				generateTextMsg(content);
			}
			break;
		case GO_TO_CLASSIFY: // 跳到分类页面
			// The result text is split at '/' and shown as its first two parts joined with a
			// middle dot, for example "A/B" becomes "A·B"; the text needs at least one slash.
			String message = data.getStringExtra("message");
			String[] str = message.split("/"); // 提取内容并显示
			// getItemView builds a new row through getView, not the row on screen, so the lasting
			// change is the database update of classify by the message id; notifyDataSetChanged
			// then makes case 6 of getView read it back.
			View childAt = adapter.getItemView(clickPosition);
			if (childAt == null) {
				return;
			} else {
				Object tag = childAt.getTag();
				if (tag instanceof ChatAdapter.ViewHolderLeftQuestionService) {
					ChatAdapter.ViewHolderLeftQuestionService service = (ChatAdapter.ViewHolderLeftQuestionService) tag;
					TextView classify = service.tvClassify;
					classify.setCompoundDrawables(null, null, null, null);

					if (classify != null) {
						classify.setText(str[0] + "·" + str[1]);
					}
					Object tag2 = classify.getTag();
					if (tag2 instanceof ChatDetail) {
						int id = ((ChatDetail) tag2).getId();
						ContentValues cv = new ContentValues();
						cv.put("classify", str[0] + "·" + str[1]);
						DataSupport.update(ChatDetail.class, cv, id);
					}
					adapter.notifyDataSetChanged();// 通知Adapte更新Listview
				}
			}
			break;
		}
	}
	/**
	 * Pages are the ImageViews in list_pic themselves, so isViewFromObject compares by identity,
	 * and tapping any page hides the whole pager.
	 */
	private class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list_pic.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			list_pic.get(position).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ivBigImage.setVisibility(View.GONE);
				}
			});
			((ViewPager) container).addView(list_pic.get(position));
			return list_pic.get(position);
		}

		/**
		 * Removes the page's own ImageView from the pager; the view stays in list_pic and is added
		 * again when the page is instantiated.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(list_pic.get(position));
		}
	}

	/**
	 * 产生一个图片消息, 并通知适配器刷新界面
	 * 
	 * @param content
	 */
	private void generateImageMsg(String content) {
		// content is a local file path and is also stored as image_path, so the row keeps
		// rendering from disk after the upload; only the clone sent over MQTT carries the remote
		// URL.
		final ChatDetail chatDetail = new ChatDetail();
		chatDetail.setUsername(userInfo.getUsername());
		chatDetail.setHead(userInfo.getHead());
		chatDetail.setContent(content);
		chatDetail.setImage_path(content);
		chatDetail.setChatId(otherInfo.chatId);
		chatDetail.setMsgType(2);
		chatDetail.setMsgTypeView(2);
		long time = new Date().getTime();
		chatDetail.setTime(time);
		chatDetail.setMsgState(6);
		msgList.add(chatDetail);
		adapter.notifyDataSetChanged();
		tempChatDetailList.add(chatDetail);

		File imageDir = new File(FileStorage.APP_IMG_DIR);
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}

		// photoFile is always the file of this message, also when a failed image is sent again
		// after another camera or album result.
		photoFile = new File(content);

		// The upload key is the message time, an underscore and EncryptUtil's MD5 of the file
		// name, so a file of the same name sent at another millisecond gets another key.
		final String uploadKey = time + "_" + EncryptUtil.encode("MD5", photoFile.getName());
		ThreadWorker.execute(new Runnable() {
			public void run() {
				try {

					QiniuUtil.upload(photoFile, uploadKey, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo resp, JSONObject json) {
							if (resp.isOK()) {
								// The clone keeps the original time, so onSend can find the local
								// row by time when the publish result comes back.
								ChatDetail sendMsg = (ChatDetail) chatDetail.clone();
								sendMsg.setContent(Config.WEB_URL_QINIU_RES_V2 + key); // 更新为网址
								MqttUtils.sendChatMsg(sendMsg, otherInfo);
								mHandler.sendEmptyMessage(REFRESH_ADAPTER);
							} else {
								// On failure the local path is passed as the message object; the
								// UPLOAD_IMAGE_FAIL handler finds the row whose content equals it
								// and sets state 7.
								Message msg = Message.obtain();
								msg.what = UPLOAD_IMAGE_FAIL;
								msg.obj = chatDetail.getContent();
								mHandler.sendMessage(msg);
							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 查看是否已读
	 * 
	 * @param pos
	 *            第几项
	 * @return
	 */
	private boolean showReadFlag(int pos) {
		// Returns true only for the newest row whose view type is 0, 2 or 4, the right-side types.
		// For example, with view types [1, 0, 3, 2, 1] the newest match is at index 3, so only
		// position 3 can show the read label.
		int findPos = -1;
		int msgTypeView;
		for (int i = msgList.size() - 1; i >= 0; i--) {
			msgTypeView = msgList.get(i).getMsgTypeView();
			if (msgTypeView == 2 || msgTypeView == 0 || msgTypeView == 4) {
				findPos = i;
				break;
			}
		}

		return pos == findPos;
	}

	/**
	 * 压缩图片
	 * 
	 * @param file
	 *            图片的本地路径
	 */

	public void SampleSizeImage(File file, boolean isFromAdapter) {
		// 将文件转换成输入流
		InputStream in = null;
		// Decodes the image for the pager: files over 30000 bytes use inSampleSize 2, halving each
		// side (a 2000x1500 photo becomes 1000x750), and smaller files are decoded at full size.
		try {
			in = new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 对读进来的图片做处理：请求系统按照相等的比例对原始大小的图像进行缩小, sampleSize值为： 1、2、4、8
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = false;
		if (file.length() > 30000) {
			option.inSampleSize = 2;
		} else {
			option.inSampleSize = 1;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, option);
		ImageView image_item = new ImageView(activity);
		image_item.setImageBitmap(bitmap);

		// New images (isFromAdapter false) go to the end of list_pic while every picPaths key
		// moves up by one and the path takes key 0. For example {0:a} plus b becomes {0:b, 1:a}
		// with pages [A, B].
		if (!isFromAdapter) {
			list_pic.add(image_item);
			for (int i = picPaths.size() - 1; i >= 0; i--) {
				picPaths.put(i + 1, picPaths.valueAt(i));
			}
			picPaths.put(0, file.getAbsolutePath());
		} else {
			// Older images from a loaded page go to the front of list_pic and to the next free key
			// of picPaths, which keeps the mirrored order doImageClick expects.
			list_pic.add(0, image_item);
			picPaths.append(picPaths.size(), file.getAbsolutePath());
		}

		// Sent through mHandler because this method is also called from download callbacks; the
		// pager is notified on the main thread.
		mHandler.sendEmptyMessage(REFRESH_ADAPTER);
	}

	/**
	 * 重发图片信息
	 */
	public void ReSendImageMsg(String content) {
		// Rebuilds the pager from scratch: every message that still has an image_path gets a page
		// in list order, then the image is sent again as a new message and gets its own page.
		if (list_pic != null && list_pic.size() != 0) {
			list_pic.clear();
		}

		if (picPaths != null && picPaths.size() != 0) {
			picPaths.clear();
		}

		// The caller has already removed the failed row from msgList, so the old copy of the image
		// is not added again here.
		for (int i = 0; i < msgList.size(); i++) {
			final String path = msgList.get(i).getImage_path();
			if (path != null) {
				File file = new File(path);
				SampleSizeImage(file, false);
			}
		}
		generateImageMsg(content);
		File file = new File(content);
		SampleSizeImage(file, false);
	}

	/**
	 * 请求选择专家的服务状态
	 * 
	 * @param userid
	 */
	private void requestRecordInfo(int userid) {
		// Asks the server for the base info of one user; the JSON array holds a single object
		// whose username field carries the numeric id.
		JSONArray jsonArray = new JSONArray();
		JSONObject json = new JSONObject();
		try {
			json.put("username", userid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArray.put(json);

		String url = Config.WEB_API_SERVER + "/user/baseinfos/byuserid";
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
		builder.add("usernames", jsonArray.toString());
		OkHttpClientManager.getInstance(activity).postWithToken(false, url,
				new OkHttpClientManager.ResultCallback<String>() {

					@Override
					public void onResponse(String result) {
						try {
							JSONArray baseArray = new JSONObject(result).getJSONArray("baseinfos");
							if (baseArray == null || baseArray.length() == 0) {
								return;
							}

							// Only the first entry is used, and otherInfo.identity is updated only
							// if its userid matches the chat partner's id.
							JSONObject recordJson = (JSONObject) baseArray.get(0);
							if (recordJson.getInt("userid") == otherInfo.userId) {
								otherInfo.identity = recordJson.getInt("identity");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, builder);
	}

	/**
	 * Message 105 reloads the service state through doRefreshOrder, and message 401 closes this
	 * screen; returning false leaves the message to any other handlers.
	 */
	@OnMsg(msg = { 105, 401 }, useLastMsg = false)
	OnMsgCallback onMsgCallback = new OnMsgCallback() {

		@Override
		public boolean handleMsg(Message msg) {
			switch (msg.what) {
			case 105:
				doRefreshOrder();
				break;
			case 401:
				finish();
				break;
			}
			return false;
		}
	};

	/**
	 * 聊天服务的适配器
	 *
	 */
	class ChatAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private Animation sendingAnim;
		private int maxContentSize;
		private int maxSysContentSize;

		/**
		 * Loads the spinning send animation once with a linear interpolator, so the same Animation
		 * instance drives every sending spinner.
		 */
		public ChatAdapter(Activity activity) {
			context = activity;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sendingAnim = AnimationUtils.loadAnimation(activity, R.anim.send_message_rotate);
			LinearInterpolator lin = new LinearInterpolator();
			sendingAnim.setInterpolator(lin);
			// 获取自适应宽度的显示px
			int screenWidth = ScreenUtils.getDisplayMetrics(activity).widthPixels;
			// Bubble widths scale with the screen: 68% for text and 48% for system-sized content,
			// so a 1080-pixel-wide screen gives 734 and 518 pixels; with no width reported, fixed
			// dp sizes are used.
			if (screenWidth != 0) {
				maxContentSize = (int) (screenWidth * 0.68);
				maxSysContentSize = (int) (screenWidth * 0.48);
			} else {
				maxContentSize = ScreenUtils.dip2px(180);
				maxSysContentSize = ScreenUtils.dip2px(150);
			}
		}

		/**
		 * Builds a new row for the position instead of returning the visible one, so changes made
		 * to its views are not shown on screen.
		 */
		public View getItemView(int position) {
			return getView(position, null, xlvChat);
		}

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the database id, so rows not yet saved all report 0.
			return msgList.get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The layout is chosen by msgTypeView: 0, 2, 4 and 8 are right-side text, image,
			// system and voice; 1, 3, 5 and 9 are the left-side ones; 6 and 7 are question rows.
			int type = getItemViewType(position);
			ViewHolderRightText vhrt = null;
			ViewHolderRightImage vhri = null;
			ViewHolderRightSys vhrs = null;
			ViewHolderLeftText vhlt = null;
			ViewHolderLeftImage vhli = null;
			ViewHolderLeftSys vhls = null;
			ViewHolderRightVoice vhrv = null;
			ViewHolderLeftVoice vhlv = null;
			ViewHolderLeftQuestionService vhlqs = null;
			ViewHolderLeftQuestionExpert vhlqe = null;
			// Click listeners are attached once, when a row is inflated; they read the message
			// from the clicked view's tag, which the binding switch below sets again for each
			// position, so recycled rows act on their current message.
			if (convertView == null) {
				switch (type) {
				case 0:
					convertView = inflater.inflate(R.layout.item_chat_right_text, null);
					vhrt = new ViewHolderRightText(convertView);
					vhrt.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					convertView.setTag(vhrt);
					break;
				case 1:
					convertView = inflater.inflate(R.layout.item_chat_left_text, null);
					vhlt = new ViewHolderLeftText(convertView);
					vhlt.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					convertView.setTag(vhlt);
					break;
				case 2:
					convertView = inflater.inflate(R.layout.item_chat_right_image, null);
					vhri = new ViewHolderRightImage(convertView);
					vhri.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					vhri.ivContent.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doImageClick(msg);
						}
					});
					convertView.setTag(vhri);
					break;
				case 3:
					convertView = inflater.inflate(R.layout.item_chat_left_image, null);
					vhli = new ViewHolderLeftImage(convertView);
					vhli.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					vhli.ivContent.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doImageClick(msg);
						}
					});
					convertView.setTag(vhli);
					break;
				case 4:
					convertView = inflater.inflate(R.layout.item_chat_right_system, null);
					vhrs = new ViewHolderRightSys(convertView);
					vhrs.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					vhrs.rlChat.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doSysIconClick(msg);
						}
					});
					convertView.setTag(vhrs);
					break;
				case 5:
					convertView = inflater.inflate(R.layout.item_chat_left_system, null);
					vhls = new ViewHolderLeftSys(convertView);
					vhls.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					vhls.rlChat.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doSysIconClick(msg);
						}
					});
					convertView.setTag(vhls);
					break;
				case 6:
					convertView = inflater.inflate(R.layout.item_chat_left_question_service, null);
					vhlqs = new ViewHolderLeftQuestionService(convertView);
					vhlqs.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					convertView.setTag(vhlqs);
					break;
				case 7:
					convertView = inflater.inflate(R.layout.item_chat_left_question_expert, null);
					vhlqe = new ViewHolderLeftQuestionExpert(convertView);
					vhlqe.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					vhlqe.tvContent.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doQuestionClick(msg);
						}
					});
					vhlqe.ivSet.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							doSetClick();
						}
					});
					convertView.setTag(vhlqe);
					break;
				case 8:
					convertView = inflater.inflate(R.layout.item_chat_right_voice, null);
					vhrv = new ViewHolderRightVoice(convertView);
					vhrv.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					vhrv.ivContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doVoiceClick(msg);
						}
					});
					convertView.setTag(vhrv);
					break;
				case 9:
					convertView = inflater.inflate(R.layout.item_chat_left_voice, null);
					vhlv = new ViewHolderLeftVoice(convertView);
					vhlv.ivHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doHeadClick(msg);
						}
					});
					vhlv.ivContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doVoiceClick(msg);
						}
					});
					convertView.setTag(vhlv);
					break;
				}
			} else {
				switch (type) {
				case 0:
					vhrt = (ViewHolderRightText) convertView.getTag();
					break;
				case 1:
					vhlt = (ViewHolderLeftText) convertView.getTag();
					break;
				case 2:
					vhri = (ViewHolderRightImage) convertView.getTag();
					break;
				case 3:
					vhli = (ViewHolderLeftImage) convertView.getTag();
					break;
				case 4:
					vhrs = (ViewHolderRightSys) convertView.getTag();
					break;
				case 5:
					vhls = (ViewHolderLeftSys) convertView.getTag();
					break;
				case 6:
					vhlqs = (ViewHolderLeftQuestionService) convertView.getTag();
					break;
				case 7:
					vhlqe = (ViewHolderLeftQuestionExpert) convertView.getTag();
					break;
				case 8:
					vhrv = (ViewHolderRightVoice) convertView.getTag();
					break;
				case 9:
					vhlv = (ViewHolderLeftVoice) convertView.getTag();
					break;
				}
			}

			// A time header shows on the first row and whenever more than 2 minutes (120000 ms)
			// separate a row from the row above; a gap of 121000 ms shows it, and one of 120000 ms
			// does not.
			boolean isShowTime = false;
			if (position > 0) {
				ChatDetail lastMsg = msgList.get(position - 1);
				long pastTime = msgList.get(position).getTime() - lastMsg.getTime();
				if (pastTime > 1 * 2 * 60 * 1000) {
					isShowTime = true;
				}
			} else {
				isShowTime = true;
			}
			switch (type) {
			case 0: // 文字
				vhrt.ivHead.setTag(getItem(position));
				DisplayUtil.display(userInfo.getHead()).resize(ScreenUtils.dip2px(50), ScreenUtils.dip2px(50)).into(vhrt.ivHead);

				if (isShowTime) {
					vhrt.tvTime.setVisibility(View.VISIBLE);
					vhrt.tvTime.setText(TimeUtils.timeFormateShow(msgList.get(position).getTime(),
							1));
				} else {
					vhrt.tvTime.setVisibility(View.GONE);
				}

				// Lines are wrapped by hand: characters are added one at a time, and a newline
				// goes in as soon as the measured width of all text so far passes total_width,
				// which then grows by 550 pixels, so breaks come near 550, 1100, 1650 and so on.
				TextPaint paint = vhrt.tvContent.getPaint();
				long total_width = 550;
				StringBuffer sb = new StringBuffer();
				if (msgList.get(position).getMsgType() == 1) {
					String text = msgList.get(position).getContent();
					for (int i = 0; i < text.length(); i++) {
						sb.append(text.charAt(i));
						if (paint.measureText(sb.toString()) > total_width) {
							sb.append("\n");
							total_width += 550;
						}
					}
					vhrt.tvContent.setText(sb.toString());
				} else {
					String text = SpecificJsonUtils.generateQuestionContent(msgList
							.get(position).getContent());
					for (int i = 0; i < text.length(); i++) {
						sb.append(text.charAt(i));
						if (paint.measureText(sb.toString()) > total_width) {
							sb.append("\n");
							total_width += 415;
						}
					}
					vhrt.tvContent.setText(sb.toString());
				}

				// State 6 with id 0 is a message still being sent in this session and shows the
				// spinner; a state 6 row that has a database id was saved before any send result
				// arrived, so it is shown as failed with a resend button.
				if (msgList.get(position).getMsgState() == 6) {
					if (((ChatDetail) getItem(position)).getId() == 0) {
						vhrt.image_fail.setVisibility(View.GONE);
						vhrt.resend.setVisibility(View.GONE);
						vhrt.ivSendMsg.setVisibility(View.VISIBLE);
						vhrt.ivSendMsg.clearAnimation(); // 复位动画
						vhrt.ivSendMsg.startAnimation(sendingAnim);
					} else {
						vhrt.ivSendMsg.clearAnimation();
						vhrt.ivSendMsg.setVisibility(View.GONE);
						vhrt.image_fail.setVisibility(View.VISIBLE);
						vhrt.resend.setVisibility(View.VISIBLE);
						// Resending removes the row, deletes its database record or drops it from
						// the unsaved list, and posts the same text as a new message with a new
						// time at the end of the chat.
						vhrt.resend.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ChatDetail chatDetail = (ChatDetail) getItem(position);
								msgList.remove(chatDetail);

								if (chatDetail.getId() == 0) {
									tempChatDetailList.remove(chatDetail);
									generateTextMsg(chatDetail.getContent());
								} else {
									DataSupport.delete(ChatDetail.class, chatDetail.getId());
									generateTextMsg(chatDetail.getContent());
								}

							}
						});
					}
				} else if (msgList.get(position).getMsgState() == 7) {
					// State 7 is a failed send, set by onSend or the upload failure handler.
					vhrt.ivSendMsg.clearAnimation();
					vhrt.ivSendMsg.setVisibility(View.GONE);
					vhrt.image_fail.setVisibility(View.VISIBLE);
					vhrt.resend.setVisibility(View.VISIBLE);
					vhrt.resend.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ChatDetail chatDetail = (ChatDetail) getItem(position);
							msgList.remove(chatDetail);
							if (chatDetail.getId() == 0) {
								tempChatDetailList.remove(chatDetail);
								generateTextMsg(chatDetail.getContent());
							} else {
								DataSupport.delete(ChatDetail.class, chatDetail.getId());
								generateTextMsg(chatDetail.getContent());
							}
						}
					});
				} else {
					vhrt.ivSendMsg.clearAnimation();
					vhrt.image_fail.setVisibility(View.GONE);
					vhrt.resend.setVisibility(View.GONE);
					vhrt.ivSendMsg.setVisibility(View.GONE);
				}

				// The read label needs both the message's read flag and showReadFlag, so at most
				// the newest right-side row carries it.
				if (msgList.get(position).isRead() && showReadFlag(position)) {
					vhrt.tvRead.setVisibility(View.VISIBLE);
				} else {
					vhrt.tvRead.setVisibility(View.GONE);
				}
				break;
			case 1: // 左文字
				vhlt.ivHead.setTag(getItem(position));
				DisplayUtil.display(otherInfo.head).resize(ScreenUtils.dip2px(50), ScreenUtils.dip2px(50)).into(vhlt.ivHead);

				if (isShowTime) {
					vhlt.tvTime.setVisibility(View.VISIBLE);
					vhlt.tvTime.setText(TimeUtils.timeFormateShow(msgList.get(position).getTime(),
							1));
				} else {
					vhlt.tvTime.setVisibility(View.GONE);
				}

				vhlt.tvContent.setText(msgList.get(position).getContent());
				break;
			case 2: // 右图像
				vhri.ivHead.setTag(getItem(position));
				DisplayUtil.display(userInfo.getHead()).resize(ScreenUtils.dip2px(50), ScreenUtils.dip2px(50)).into(vhri.ivHead);
				if (isShowTime) {
					vhri.tvTime.setVisibility(View.VISIBLE);
					vhri.tvTime.setText(TimeUtils.timeFormateShow(msgList.get(position).getTime(),
							1));
				} else {
					vhri.tvTime.setVisibility(View.GONE);
				}

				vhri.ivContent.setTag(getItem(position));
				// content may be a bare file name inside the app image folder or an absolute path,
				// so both are tried before the failure image is shown.
				File imageFile = new File(FileStorage.APP_IMG_DIR, msgList.get(position)
						.getContent());
				if (!imageFile.exists()) {
					imageFile = new File(msgList.get(position).getContent());
				}
				if (imageFile.exists()) {
					Bitmap bitmap = BitmapUtil.getBitmapFromFile(imageFile, 320, 480);
					vhri.ivContent.setImageBitmap(bitmap);
				} else {
					vhri.ivContent.setImageResource(R.drawable.img_send_img_fail);
				}

				// Unlike text rows, image rows in state 6 show the spinner whatever their database
				// id is.
				if (msgList.get(position).getMsgState() == 6) {
					vhri.image_resend.setVisibility(View.GONE);
					vhri.image_send_fail.setVisibility(View.GONE);
					vhri.ivSendMsg.setVisibility(View.VISIBLE);
					vhri.ivSendMsg.clearAnimation(); // 复位动画
					vhri.ivSendMsg.startAnimation(sendingAnim);
				} else if (msgList.get(position).getMsgState() == 7) {
					vhri.image_resend.setVisibility(View.VISIBLE);
					vhri.image_send_fail.setVisibility(View.VISIBLE);
					vhri.ivSendMsg.setVisibility(View.GONE);
					vhri.ivSendMsg.clearAnimation();
					// A failed image is resent through ReSendImageMsg, which also rebuilds the
					// pager pages.
					vhri.image_resend.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ChatDetail chatDetail = (ChatDetail) getItem(position);
							msgList.remove(chatDetail);
							
							if (chatDetail.getId() == 0) {
								tempChatDetailList.remove(chatDetail);
								ReSendImageMsg(chatDetail.getContent());
							} else {
								DataSupport.delete(ChatDetail.class, chatDetail.getId());
								ReSendImageMsg(chatDetail.getContent());
							}
						}
					});
				}else{
					vhri.image_resend.setVisibility(View.GONE);
					vhri.image_send_fail.setVisibility(View.GONE);
					vhri.ivSendMsg.clearAnimation();
					vhri.ivSendMsg.setVisibility(View.GONE);
				} 

				if (msgList.get(position).isRead() && showReadFlag(position)) {
					vhri.tvRead.setVisibility(View.VISIBLE);
				} else {
					vhri.tvRead.setVisibility(View.GONE);
				}
				break;
			case 3:// 左图像
				vhli.ivHead.setTag(getItem(position));
				DisplayUtil.display(otherInfo.head).resize(ScreenUtils.dip2px(50), ScreenUtils.dip2px(50)).into(vhli.ivHead);

				if (isShowTime) {
					vhli.tvTime.setVisibility(View.VISIBLE);
					vhli.tvTime.setText(TimeUtils.timeFormateShow(msgList.get(position).getTime(),
							1));
				} else {
					vhli.tvTime.setVisibility(View.GONE);
				}

				vhli.ivContent.setTag(getItem(position));
				// An incoming image's content is a URL whose last path segment is used as the
				// local file name in the app image folder.
				String[] url = msgList.get(position).getContent().split("/");
				final String content = url[url.length - 1];
				String path = msgList.get(position).getImage_path();
				final File file = new File(FileStorage.APP_IMG_DIR, content);
				// When no local path is recorded and the file is missing, it is downloaded; on
				// completion the path is saved to the row by id and the image is added to the
				// pager.
				if (path == null) {
					final int id = msgList.get(position).getId();
					if (!file.exists()) {
						QiniuDownloadUtil.download(activity, content, Config.WEB_URL_QINIU_RES_V2
								+ content, new DownloadCallback() {

							@Override
							public void downloadComplete() {
								ContentValues cv = new ContentValues();
								cv.put("image_path", file.getAbsolutePath());
								DataSupport.update(ChatDetail.class, cv, id);
								SampleSizeImage(file, false);
								mHandler.sendEmptyMessage(REFRESH_ADAPTER);
							}
						});
					}
				}

				// A non-empty local file is decoded at 320x480; otherwise DisplayUtil loads the
				// same file from the remote resource URL.
				if (file.exists() && file.length() > 0) {
					Bitmap bitmap = BitmapUtil.getBitmapFromFile(file, 320, 480);
					vhli.ivContent.setImageBitmap(bitmap);
				} else {
					DisplayUtil.display(Config.WEB_URL_QINIU_RES_V2 + content).resize(320, 480).into(vhli.ivContent);
				}

				break;
			case 4: // 右系统
				vhrs.ivHead.setTag(getItem(position));
				vhrs.rlChat.setTag(getItem(position));
				DisplayUtil.display(userInfo.getHead()).resize(ScreenUtils.dip2px(50), ScreenUtils.dip2px(50)).into(vhrs.ivHead);

				if (isShowTime) {
					vhrs.tvTime.setVisibility(View.VISIBLE);
					vhrs.tvTime.setText(TimeUtils.timeFormateShow(msgList.get(position).getTime(),
							1));
				} else {
					vhrs.tvTime.setVisibility(View.GONE);
				}
				// Type 10 is an order card: its content is parsed into a SimpleOrder and the label
				// depends on curServType 1, 2 or 3. Type 11 is the end-of-service card that asks
				// for a rating.
				if (msgList.get(position).getMsgType() == 10) {
					SimpleOrder so = SpecificJsonUtils.generateCSDFromStr(msgList.get(position)
							.getContent());
					String price = String.valueOf(so.curOrderPrice);
					if (price.length() > 4) {
						price.substring(0, 4).concat("...");
					}
					if (so.curServType == 1) {
						vhrs.tvChatOrderDetail.setText("图文咨询 ￥" + price);
					} else if (so.curServType == 2) {
						vhrs.tvChatOrderDetail.setText("网络通话 ￥" + price);
					} else if (so.curServType == 3) {
						vhrs.tvChatOrderDetail.setText("线下咨询 ￥" + price);
					}
					vhrs.tvChatOrderOpt.setText("点击查看");
					vhrs.tvChatOrderFlag.setText("订单消息");
					vhrs.ivChatSysType.setImageResource(R.drawable.img_chat_sys_detail);
				} else if (msgList.get(position).getMsgType() == 11) {
					vhrs.tvChatOrderDetail.setText("本次咨询已结束");
					vhrs.tvChatOrderOpt.setText("点击评价");
					vhrs.tvChatOrderFlag.setText("服务评价");
					vhrs.ivChatSysType.setImageResource(R.drawable.img_chat_sys_criticism);
				}
				if (msgList.get(position).getMsgState() == 6) {
					if (((ChatDetail) getItem(position)).getId() == 0) {
						vhrs.system_send_fail.setVisibility(View.GONE);
						vhrs.system_tv_resend.setVisibility(View.GONE);
						vhrs.ivSendMsg.setVisibility(View.VISIBLE);
						vhrs.ivSendMsg.clearAnimation(); // 复位动画
						vhrs.ivSendMsg.startAnimation(sendingAnim);
					} else {
						vhrs.ivSendMsg.setVisibility(View.GONE);
						vhrs.ivSendMsg.clearAnimation();
						vhrs.system_send_fail.setVisibility(View.VISIBLE);
						vhrs.system_tv_resend.setVisibility(View.VISIBLE);
						// Resending a system card sends a new one: type 11 uses csd's current
						// service type and first service id, and type 10 rebuilds the order card
						// from csd.
						vhrs.system_tv_resend.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ChatDetail chatDetail = (ChatDetail) getItem(position);
								if (chatDetail.getId() == 0) {
									tempChatDetailList.remove(chatDetail);
									msgList.remove(chatDetail);
									if (chatDetail.getMsgType() == 11) {
										sendEndMsg(csd.curServType,
												csd.servicelist.get(0).id);
									} else if (chatDetail.getMsgType() == 10) {
										sendPreMsgSecond();
									}
								} else {
									msgList.remove(chatDetail);
									DataSupport.delete(ChatDetail.class, chatDetail.getId());
									if (chatDetail.getMsgType() == 11) {
										sendEndMsg(csd.curServType,
												csd.servicelist.get(0).id);
									} else if (chatDetail.getMsgType() == 10) {
										sendPreMsgSecond();
									}
								}
							}
						});
					}
				} else if (msgList.get(position).getMsgState() == 7) {
					vhrs.ivSendMsg.setVisibility(View.GONE);
					vhrs.ivSendMsg.clearAnimation();
					vhrs.system_send_fail.setVisibility(View.VISIBLE);
					vhrs.system_tv_resend.setVisibility(View.VISIBLE);
					vhrs.system_tv_resend.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ChatDetail chatDetail = (ChatDetail) getItem(position);
							if (chatDetail.getId() == 0) {
								tempChatDetailList.remove(chatDetail);
								msgList.remove(chatDetail);
								if (chatDetail.getMsgType() == 11) {
									sendEndMsg(csd.curServType,
											csd.servicelist.get(0).id);
								} else if (chatDetail.getMsgType() == 10) {
									sendPreMsgSecond();
								}
							} else {
								msgList.remove(chatDetail);
								DataSupport.delete(ChatDetail.class, chatDetail.getId());
								if (chatDetail.getMsgType() == 11) {
									sendEndMsg(csd.curServType, csd.servicelist.get(0).id);
								} else if (chatDetail.getMsgType() == 10) {
									sendPreMsgSecond();
								}
							}
						}
					});
				} else {
					vhrs.system_send_fail.setVisibility(View.GONE);
					vhrs.system_tv_resend.setVisibility(View.GONE);
					vhrs.ivSendMsg.clearAnimation();
					vhrs.ivSendMsg.setVisibility(View.GONE);
				}
				if (msgList.get(position).isRead() && showReadFlag(position)) {
					vhrs.tvRead.setVisibility(View.VISIBLE);
				} else {
					vhrs.tvRead.setVisibility(View.GONE);
				}

				break;
			case 5: // 左系统
				DisplayUtil.display(otherInfo.head).resize(ScreenUtils.dip2px(50), ScreenUtils.dip2px(50)).into(vhls.ivHead);
				vhls.ivHead.setTag(getItem(position));
				vhls.rlChat.setTag(getItem(position));
				if (isShowTime) {
					vhls.tvTime.setVisibility(View.VISIBLE);
					vhls.tvTime.setText(TimeUtils.timeFormateShow(msgList.get(position).getTime(),
							1));
				} else {
					vhls.tvTime.setVisibility(View.GONE);
				}

				if (msgList.get(position).getMsgType() == 10) {
					SimpleOrder so = SpecificJsonUtils.generateCSDFromStr(msgList.get(position)
							.getContent());
					String price = String.valueOf(so.curOrderPrice);
					if (price.length() > 4) {
						price.substring(0, 4).concat("...");
					}
					if (so.curServType == 1) {
						vhls.tvChatOrderDetail.setText("图文咨询 ￥" + price);
					} else if (so.curServType == 2) {
						vhls.tvChatOrderDetail.setText("网络通话 ￥" + price);
					} else if (so.curServType == 3) {
						vhls.tvChatOrderDetail.setText("线下咨询 ￥" + price);
					}
					vhls.tvChatOrderOpt.setText("点击查看");
					vhls.tvChatOrderFlag.setText("订单消息");
					vhls.ivChatSysType.setImageResource(R.drawable.img_chat_sys_detail);
				} else if (msgList.get(position).getMsgType() == 11) {
					vhls.tvChatOrderDetail.setText("本次咨询已结束");
					vhls.tvChatOrderOpt.setText("点击评价");
					vhls.tvChatOrderFlag.setText("服务评价");
					vhls.ivChatSysType.setImageResource(R.drawable.img_chat_sys_criticism);
				}
				break;
			case 6: // 左问题（客服）
				vhlqs.ivHead.setTag(getItem(position));
				vhlqs.tvClassify.setTag(getItem(position));
				// The category chosen for a question lives only in the database, so each bind
				// reads the row by id; a stored category replaces the default text and removes the
				// arrow.
				ChatDetail cd = (ChatDetail) getItem(position);
				ChatDetail cd_clone = DataSupport.find(ChatDetail.class, cd.getId());
				vhlqs.tvClassify.setText("点击分类");
				Drawable draw = getResources().getDrawable(R.drawable.img_right_arrow);
				draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
				vhlqs.tvClassify.setCompoundDrawables(null, null, draw, null);
				if (cd_clone != null) {
					String classify = cd_clone.getClassify();
					if (classify != null) {
						vhlqs.tvClassify.setText(classify);
						vhlqs.tvClassify.setCompoundDrawables(null, null, null, null);
					}
				}
				// The text is captured when the row is bound, so a tap opens the category screen
				// only while the row still shows the default label.
				final String tv_classify = vhlqs.tvClassify.getText().toString();
				vhlqs.tvClassify.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (tv_classify.equals("点击分类")) {
							ChatDetail msg = (ChatDetail) v.getTag();
							doClassifyClick(msg, position);
						}
					}
				});
				DisplayUtil.display(otherInfo.head).resize(ScreenUtils.dip2px(50), ScreenUtils.dip2px(50)).into(vhlqs.ivHead);
				vhlqs.tvContent.setText(SpecificJsonUtils.generateQuestionContent(msgList.get(
						position).getContent()));
				break;
			case 7: // 左定制问题
				vhlqe.ivHead.setTag(getItem(position));
				vhlqe.tvContent.setTag(getItem(position));
				DisplayUtil.display(otherInfo.head).resize(ScreenUtils.dip2px(50), ScreenUtils.dip2px(50)).into(vhlqe.ivHead);
				vhlqe.tvContent.setText(SpecificJsonUtils.generateQuestionContent(msgList.get(
						position).getContent()));
				break;
			}
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The view type is msgTypeView as stored, so it must lie between 0 and 9; BaseAdapter
			// requires every type to be below getViewTypeCount.
			ChatDetail msg = msgList.get(position);
			int msgTypeView = msg.getMsgTypeView();
			return msgTypeView;
		}

		@Override
		public int getViewTypeCount() {
			return 10;
		}

		private void doSysIconClick(ChatDetail cd) {
			// Both card types carry an order id. Type 10 on the left opens ChatOrderDetailActivity
			// and on the right OrderUnfinishedActivity; type 11 swaps the two. An order id of 0
			// opens nothing.
			int orderId = 0;
			Intent orderIntent = null;
			if (cd.getMsgType() == 10) {// 订单消息查看详情
				SimpleOrder sdo = SpecificJsonUtils.generateCSDFromStr(cd.getContent());
				orderId = sdo.curOrderId;
				if (cd.getMsgTypeView() == 5) {// 左边的消息
					orderIntent = new Intent(activity, ChatOrderDetailActivity.class);
				} else {// 右边的消息
					orderIntent = new Intent(activity, OrderUnfinishedActivity.class);
				}
			} else if (cd.getMsgType() == 11) {// 服务评价
				orderId = SpecificJsonUtils.generateOrderIdFromStr(cd.getContent());
				if (cd.getMsgTypeView() == 5) { // 左边
					orderIntent = new Intent(activity, OrderUnfinishedActivity.class);
				} else { // 右边
					orderIntent = new Intent(activity, ChatOrderDetailActivity.class);
				}
			}

			if (orderId != 0) {
				orderIntent.putExtra("com.talbeno.daniujia.extra.ORDER_ID", ((long) orderId));
				startActivity(orderIntent);
			}
		}

		private void doImageClick(ChatDetail cd) {
			String image_path = cd.getImage_path();
			// picPaths holds paths with the newest image first, and the pager list runs in the
			// opposite order. Index is size - 1 - position of the path. For example, with 3 paths
			// and the match at 0, the page is 2. The path is found by its text (indexOfValue
			// compares with ==); if it is missing, -1 yields size, and nothing is shown.
			int pathIndex = -1;
			for (int i = 0; i < picPaths.size() && pathIndex < 0; i++)
				if (picPaths.valueAt(i).equals(image_path)) pathIndex = i;
			int clickIndex = picPaths.size() - 1 - pathIndex;// 计算显示页面所在的位置
			if (clickIndex < 0 || clickIndex >= picPaths.size()) {
				return;
			}
			// setCurrentItem to the page already selected would not change any state, so the pager
			// is made visible directly; for another page, the scroll state listener shows the
			// pager once the page settles.
			if (clickIndex == currentIndex) {// 当前和点击的相同，直接显示
				ivBigImage.setVisibility(View.VISIBLE);
			} else {
				ivBigImage.setCurrentItem(clickIndex); // 跳转到相应的数据
			}
		}

		private void doHeadClick(ChatDetail cd) {
			int msgTypeView = cd.getMsgTypeView();
			Intent intent = null;
			// Right-side rows (0, 2, 4) open the local user's own profile, chosen by the logged-in
			// identity; other rows open the chat partner by otherInfo.identity, and identity 0
			// opens the kind opposite to the local user.
			if (msgTypeView == 0 || msgTypeView == 2 || msgTypeView == 4) {
				if (UserModule.Instance.getIdentity() == UserModule.IDENTITY.IDENTITY_EXPERT) {// 如果本身是专家
					intent = new Intent(activity, ConsultantDetailActivity.class);// 专家详情
					intent.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", UserModule.Instance.getUserInfo().getUserId());
				} else if (UserModule.Instance.getIdentity() == UserModule.IDENTITY.IDENTITY_USER) {
					intent = new Intent(activity, PersonActivity.class);// 用户详情
					intent.putExtra("com.talbeno.daniujia.extra.COMMON_USER_ID", UserModule.Instance.getUserInfo().getUserId());
				}
				
			}else {
				if (otherInfo.identity == 1) {
					intent = new Intent(activity, PersonActivity.class);// 用户详情
					intent.putExtra("com.talbeno.daniujia.extra.COMMON_USER_ID", otherInfo.userId);
				} else if (otherInfo.identity == 2) {
					intent = new Intent(activity, ConsultantDetailActivity.class);// 专家详情
					intent.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", otherInfo.userId);
				}else if(otherInfo.identity == 0){
					if (UserModule.Instance.getIdentity() == UserModule.IDENTITY.IDENTITY_EXPERT) {
						intent = new Intent(activity, PersonActivity.class);// 用户详情
						intent.putExtra("com.talbeno.daniujia.extra.COMMON_USER_ID", otherInfo.userId);
					} else {
						intent = new Intent(activity, ConsultantDetailActivity.class);// 专家详情
						intent.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", otherInfo.userId);
					}
				}
			}

			startActivity(intent);
		}

		private void doClassifyClick(ChatDetail cd, int position) {
			// The position is saved for the GO_TO_CLASSIFY result. The question id and text come
			// from the message JSON, and optString returns an empty string for a missing field.
			clickPosition = position;
			Intent intent = new Intent(activity, QuestionClassifyActivity.class);
			String content = cd.getContent();
			JSONObject contentObj;
			String question_id = null;
			String question = null;
			try {
				contentObj = new JSONObject(content);
				question_id = contentObj.optString("question_id");
				question = contentObj.optString("question_content");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("question_id", question_id);
			// The description sent to the category screen is the partner's username, a colon, and
			// the question text.
			intent.putExtra("questionDesc", otherInfo.username + ":" + question);
			startActivityForResult(intent, GO_TO_CLASSIFY);
		}

		private void doVoiceClick(ChatDetail cd) {
		}

		private void doQuestionClick(ChatDetail cd) {
			Intent it = new Intent(activity, UnsolvedDetailActivity.class);
			// Opens the question screen with the id that SpecificJsonUtils reads from the message
			// JSON.
			it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", SpecificJsonUtils.generateQuestionId(cd.getContent()));// 问题ID
			startActivity(it);
		}

		private void doSetClick() {
			// 专家设置订阅
			Intent it = new Intent(activity, ConsultSubscribSetActivity.class);
			startActivity(it);
		}

		/**
		 * 左图片
		 * 
		 */
		final class ViewHolderLeftImage {
			RoundedImageView ivHead;
			TextView tvTime;
			ImageView ivContent;

			public ViewHolderLeftImage(View convertView) {
				ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_chatting_head_left_image);
				tvTime = (TextView) convertView.findViewById(R.id.tv_chatting_time_left_image);
				ivContent = (ImageView) convertView.findViewById(R.id.iv_chatting_content_left);
			}
		}

		/**
		 * 左定制的问题
		 * 
		 */
		class ViewHolderLeftQuestionExpert {
			TextView tvTime;
			RoundedImageView ivHead;
			TextView tvContent;
			ImageView ivSet;

			public ViewHolderLeftQuestionExpert(View convertView) {
				tvTime = (TextView) convertView.findViewById(R.id.tv_chatting_time_left_question_expert);
				ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_chatting_head_left_question_expert);
				tvContent = (TextView) convertView.findViewById(R.id.tv_chatting_content_left_question_expert);
				// Expert question rows use the narrower 48% width, while other text holders use
				// the 68% width.
				tvContent.setMaxWidth(maxSysContentSize);
				ivSet = (ImageView) convertView.findViewById(R.id.iv_chatting_set_left_qeustion_expert);
			}
		}

		/**
		 * 左问题（客服）
		 * 
		 */
		class ViewHolderLeftQuestionService {
			TextView tvTime, tvContent, tvClassify;
			RoundedImageView ivHead;

			public ViewHolderLeftQuestionService(View view) {
				tvTime = (TextView) view.findViewById(R.id.tv_chatting_time_left_question_service);
				ivHead = (RoundedImageView) view.findViewById(R.id.iv_chatting_head_left_question_service);
				tvContent = (TextView) view.findViewById(R.id.tv_chatting_content_left_question_service);
				tvContent.setMaxWidth(maxContentSize);
				tvClassify = (TextView) view.findViewById(R.id.tv_chatting_classify_left_question_service);
			}
		}

		/**
		 * 左系统消息
		 */
		final class ViewHolderLeftSys {
			RoundedImageView ivHead;
			ImageView ivChatSysType;
			TextView tvChatOrderDetail;
			TextView tvChatOrderOpt;
			TextView tvChatOrderFlag;
			TextView tvTime;
			RelativeLayout rlChat;

			public ViewHolderLeftSys(View convertView) {
				ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_chatting_head_left_sys);
				ivChatSysType = (ImageView) convertView.findViewById(R.id.iv_order_detail_icon);
				tvChatOrderDetail = (TextView) convertView.findViewById(R.id.tv_chat_order_detail);
				tvChatOrderOpt = (TextView) convertView.findViewById(R.id.tv_chat_order_opt);
				tvChatOrderFlag = (TextView) convertView.findViewById(R.id.tv_chat_order_flag);
				tvTime = (TextView) convertView.findViewById(R.id.tv_chatting_time_left_sys);
				rlChat = (RelativeLayout) convertView.findViewById(R.id.rl_chat_sys_left);
			}
		}

		/**
		 * 左文字
		 * 
		 */
		final class ViewHolderLeftText {
			RoundedImageView ivHead;
			TextView tvTime;
			TextView tvContent;

			public ViewHolderLeftText(View convertView) {
				ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_chatting_head_left_text);
				tvTime = (TextView) convertView.findViewById(R.id.tv_chatting_time_left_text);
				tvContent = (TextView) convertView.findViewById(R.id.tv_chatting_content_left);
				tvContent.setMaxWidth(maxContentSize);
			}
		}

		/**
		 * 左语音
		 * 
		 */
		final class ViewHolderLeftVoice {
			RoundedImageView ivHead;
			TextView tvTime;
			ImageView ivContent;

			public ViewHolderLeftVoice(View convertView) {
				ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_chatting_head_left_voice);
				tvTime = (TextView) convertView.findViewById(R.id.tv_chatting_time_left_voice);
				ivContent = (ImageView) convertView.findViewById(R.id.iv_chat_content_left_voice);
			}
		}

		/**
		 * 右图片
		 * 
		 */
		final class ViewHolderRightImage {
			RoundedImageView ivHead;
			ImageView ivContent;
			TextView tvTime;
			ImageView ivSendMsg;
			ImageView image_send_fail;
			TextView image_resend;
			TextView tvRead;

			public ViewHolderRightImage(View convertView) {
				ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_chatting_head_right_image);
				ivContent = (ImageView) convertView.findViewById(R.id.iv_chatting_content_right);
				tvTime = (TextView) convertView.findViewById(R.id.tv_chatting_time_right_image);
				ivSendMsg = (ImageView) convertView.findViewById(R.id.iv_chat_msg_refresh_image);
				image_send_fail = (ImageView) convertView.findViewById(R.id.image_send_fail);
				image_resend = (TextView) convertView.findViewById(R.id.image_resend);
				tvRead = (TextView) convertView.findViewById(R.id.tv_chatting_read);
			}
		}

		/**
		 * 右系统
		 */
		final class ViewHolderRightSys {
			RoundedImageView ivHead;
			ImageView ivSendMsg;
			ImageView ivChatSysType;
			TextView tvChatOrderDetail;
			TextView tvChatOrderOpt;
			TextView tvChatOrderFlag;
			TextView tvTime;
			RelativeLayout rlChat;
			TextView tvRead;
			TextView system_tv_resend;
			ImageView system_send_fail;

			public ViewHolderRightSys(View convertView) {
				ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_chatting_head_right_sys);
				ivSendMsg = (ImageView) convertView.findViewById(R.id.iv_chat_msg_refresh_sys);
				ivChatSysType = (ImageView) convertView.findViewById(R.id.iv_chat_sys_type);
				tvChatOrderDetail = (TextView) convertView.findViewById(R.id.tv_chat_order_detail);
				tvChatOrderOpt = (TextView) convertView.findViewById(R.id.tv_chat_order_opt);
				tvChatOrderFlag = (TextView) convertView.findViewById(R.id.tv_chat_order_flag);
				tvTime = (TextView) convertView.findViewById(R.id.tv_chatting_time_right_sys);
				rlChat = (RelativeLayout) convertView.findViewById(R.id.rl_chat_sys_right);
				tvRead = (TextView) convertView.findViewById(R.id.tv_chatting_read);
				system_tv_resend = (TextView) convertView.findViewById(R.id.system_resend);
				system_send_fail = (ImageView) convertView.findViewById(R.id.system_send_fail);
			}
		}

		/**
		 * 右文字
		 * 
		 */
		final class ViewHolderRightText {
			RoundedImageView ivHead;
			TextView tvTime, tvContent;
			ImageView ivSendMsg;
			ImageView image_fail;
			TextView resend;
			TextView tvRead;

			public ViewHolderRightText(View convertView) {
				ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_chatting_head_right_text);
				tvTime = (TextView) convertView.findViewById(R.id.tv_chatting_time_right_text);
				tvContent = (TextView) convertView.findViewById(R.id.tv_chatting_content_right);
				ivSendMsg = (ImageView) convertView.findViewById(R.id.iv_chat_msg_refresh_text);
				image_fail = (ImageView) convertView.findViewById(R.id.send_fail_image);
				resend = (TextView) convertView.findViewById(R.id.resend);
				tvContent.setMaxWidth(maxContentSize);
				tvRead = (TextView) convertView.findViewById(R.id.tv_chatting_read);
			}

		}

		/**
		 * 右语音
		 * 
		 */
		final class ViewHolderRightVoice {
			RoundedImageView ivHead;
			TextView tvTime;
			ImageView ivContent;
			ImageView ivSendMsg;
			TextView tvRead;

			public ViewHolderRightVoice(View convertView) {
				ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_chatting_head_right_voice);
				tvTime = (TextView) convertView.findViewById(R.id.tv_chatting_time_right_voice);
				ivContent = (ImageView) convertView.findViewById(R.id.iv_content_chat_right_voice);
				ivSendMsg = (ImageView) convertView.findViewById(R.id.iv_chat_msg_refresh_voice);
				tvRead = (TextView) convertView.findViewById(R.id.tv_chatting_read);
			}
		}
	}

	/**
	 * Created on the main thread, so every message runs there; worker-thread code, such as upload,
	 * download and load callbacks, changes views only by posting here.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_ADAPTER: // 刷新Adapter适配数据
				image_adapter.notifyDataSetChanged();
				break;
			case CHATADAPTER_NOTIFY: // 刷新ChatAdapter适配消息
				adapter.notifyDataSetChanged();
				break;
			case REFRESH_CHAT_STATE: // 检查聊天状态
				checkChatState();
				break;
			case LOAD_DATA_CODE: {
				// Ends the pull-refresh animation before the page is handled, even for an empty
				// page.
				xlvChat.stopRefresh();

				List<ChatDetail> list = (List<ChatDetail>) msg.obj;
				// On the first load of a chat opened with a question, customer service (2) gets
				// the question message and a normal chat (0) gets the question plus the service
				// note; they are added before the check for an empty page.
				if (loadIndex == 0 && !TextUtils.isEmpty(question)) {// 如果是第一次
					if (csd.customercare == 2) {
						sendPreMsg2CustomService(); // 加入问题信息
					} else if (csd.customercare == 0) {
						sendPreMsgFirst(); // 加入问题信息
						sendPreMsgSecond(); // 加入系统信息
					}
				}

				// An empty page means there is no older history: pull-refresh is turned off and
				// loading is marked complete.
				if (list.size() == 0) {
					xlvChat.setPullRefreshEnable(false); // 不再刷新
					isLoadCompleted = true;
					break;
				}

				int i;
				// Loaded rows go in at the front of msgList in the order returned (newest first);
				// the sort below puts everything into the order MessageSort defines.
				for (i = 0; i < list.size(); i++) {
					msgList.add(i, list.get(i));
				}
				// The partner's current head image is copied onto each of their messages, and
				// every row is written back by id.
				for (i = 0; i < msgList.size(); i++) {
					if (msgList.get(i).getUsername().equals(otherInfo.username)) {
						msgList.get(i).setHead(otherInfo.head);

					}
					msgList.get(i).update(msgList.get(i).getId());
				}
				// Sorting after insertion also places the question messages created above among
				// the loaded history.
				Collections.sort(msgList, new MessageSort());
				adapter.notifyDataSetChanged();
				listviewScrollPos(msgList.size() - 1);// 滚动到最后一条
				isLoadCompleted = true;
				// loadIndex counts every row loaded so far.
				loadIndex += list.size();

				// The read confirmation waits for the first page, because sendCheckMsg searches
				// msgList for the partner's newest message.
				if (needSendCheckMsg) {
					needSendCheckMsg = false;
					sendCheckMsg();
				}
				break;
			}
			case UPLOAD_IMAGE_FAIL:
				// Finds the image row whose content is still the local path, marks it failed (7)
				// in msgList and in the unsaved list, and stops at the first match.
				String key = (String) msg.obj;
				for (int i = 0; i < msgList.size(); i++) {
					if (key.equals(msgList.get(i).getContent())) {
						msgList.get(i).setMsgState(7);
						adapter.notifyDataSetChanged();
						for (int j = 0; j < tempChatDetailList.size(); j++) {
							if (tempChatDetailList.get(j).getContent().equals(key)) {
								tempChatDetailList.get(j).setMsgState(7);
								break;
							}
						}
						break;
					}
				}
				break;
			}

		}
	};

	MqttMsgCallbackHandler.MqttChatCallback chatCallback = new MqttMsgCallbackHandler.MqttChatCallback() {
		@Override
		public void onRecvChatConfirm(int chatId, long time) {
			// Confirmations for other chats only update stored messages through LocalStorageUtils.
			if (chatId != otherInfo.chatId) {
				LocalStorageUtils.updateMsg(chatId, time);
				return;
			}

			// Only the message whose time equals the confirmed time is marked read and every other
			// one is marked unread, so the read label moves to the newest confirmed message.
			for (ChatDetail checkMsg : msgList) {
				if (checkMsg.getTime() == time) {
					checkMsg.setRead(true);
					adapter.notifyDataSetChanged();
				} else {
					checkMsg.setRead(false);
				}
			}

			for (ChatDetail checkTempMsg : tempChatDetailList) {
				if (checkTempMsg.getTime() == time) {
					checkTempMsg.setRead(true);
				} else {
					checkTempMsg.setRead(false);
				}
			}
		}

		@Override
		public void onRecvChat(String msg) {
			try {
				// An order card (type 10) from any chat triggers a reload of this chat's service
				// detail; the response replaces csd and identity and redraws the header on the
				// main thread.
				final ChatDetail chatDetail = SpecificJsonUtils.generateObjFromJson(msg);
				if (chatDetail.getMsgType() == 10) { // 更新界面
					String url = String.format(Config.WEB_API_SERVER + "/user/chat/needinfo/%s/%s",
							UserModule.Instance.getUserInfo().getUserId(),
							otherInfo.chatId);
					OkHttpClientManager.getInstance(activity).getWithToken(url,
							new OkHttpClientManager.ResultCallback<ChatServerDetail>() {

								@Override
								public void onResponse(ChatServerDetail result) {
									csd = result;
									identity = csd.servidentity;
									mHandler.sendEmptyMessage(REFRESH_CHAT_STATE); // 聊天状态信息
								}
							});
				}

				// Messages for another chat never reach this list: they are saved and recorded as
				// that chat's last message.
				if (chatDetail.getChatId() != otherInfo.chatId) {
					SpecificJsonUtils.saveRecvChat(chatDetail);
					return;
				}

				// An incoming image is shown only after its file has downloaded into the app image
				// folder; the row then gets the local path, state 3 and an adapter refresh through
				// mHandler.
				if (chatDetail.getMsgType() == 2) {
					String[] url = chatDetail.getContent().split("/");
					final String content = url[url.length - 1];
					final File file = new File(FileStorage.APP_IMG_DIR, content);
					if (!file.exists()) {
						QiniuDownloadUtil.download(activity, content,
								Config.WEB_URL_QINIU_RES_V2 + content, new DownloadCallback() {

									@Override
									public void downloadComplete() {
										SampleSizeImage(file, false);
										chatDetail.setImage_path(file.getAbsolutePath());
										tempChatDetailList.add(chatDetail);
										msgList.add(chatDetail);
										chatDetail.setMsgState(3);
										mHandler.sendEmptyMessage(CHATADAPTER_NOTIFY);
									}
								});
					}
					
				} else {
					// Other incoming messages are added at once with state 3 and kept for saving
					// in onStop.
					tempChatDetailList.add(chatDetail);
					msgList.add(chatDetail);
					chatDetail.setMsgState(3);
					adapter.notifyDataSetChanged();
				}

				// A message that arrives while paused must survive the next onResume so that
				// onStop still saves it.
				if (isPause) {
					isNeedCleanTempMsg = false;
				}

				// A read confirmation goes back only when this screen is the top activity.
				if (WUtil.isTopActivity()) {
					MqttUtils.sendCheckMsg(chatDetail, otherInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// args is the sent message's time in milliseconds as a string; Long.valueOf throws
		// NumberFormatException for any non-numeric text.
		public void onSend(boolean isSuccess, String args) {
			System.out.println(args + "what?");
			// The first row with that exact time gets state 0 on success or 7 on failure, in
			// msgList and in the unsaved list; for args "123" only the row with time 123 changes.
			long time = Long.valueOf(args);
			for (int i = 0; i < msgList.size(); i++) {
				if (time == msgList.get(i).getTime()) {
					if (isSuccess) {
						msgList.get(i).setMsgState(0);
					} else {
						msgList.get(i).setMsgState(7);

					}
					adapter.notifyDataSetChanged();
					listviewScrollPos(msgList.size() - 1);

					for (int j = 0; j < tempChatDetailList.size(); j++) {
						if ((time == tempChatDetailList.get(j).getTime())) {
							if (isSuccess) {
								tempChatDetailList.get(j).setMsgState(0);
							} else {
								tempChatDetailList.get(j).setMsgState(7);
							}
							break;
						}
					}
					break;
				}
			}

		}
	};

	TextWatcher contentWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The send label uses one color while the box has text and another when it is empty.
			if (s.length() > 0) {
				tvSend.setTextColor(Color.parseColor("#4aa5eb"));
			} else {
				tvSend.setTextColor(Color.parseColor("#919392"));
			}

		}
	};

	ViewPager.OnPageChangeListener selectListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) { // 显示该位置的大图
			// Tracked for doImageClick, which shows the pager directly when the tapped image is
			// already the selected page.
			currentIndex = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// After a page change starts settling or comes to rest, the pager is made visible,
			// which is how doImageClick's setCurrentItem ends up showing the image.
			if (state == ViewPager.SCROLL_STATE_SETTLING) { // 滑动切换中
				ivBigImage.setVisibility(View.VISIBLE);
			} else if (state == ViewPager.SCROLL_STATE_IDLE) { // 空闲状态
				ivBigImage.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * 界面控件的点击事件
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// URL for the service products of the current expert, built on every click; only the
			// purchase paths use it.
			String url = Config.WEB_API_SERVER + "/user/serviceproducts/"
					+ UserModule.Instance.getUserInfo().getUserId() + "/"
					+ csd.curExpertId;

			switch (v.getId()) {
			// Text is sent only after the first page has loaded and while csd allows plain chat;
			// the toast shown when it is not allowed depends on the role of each side.
			case R.id.tv_send_msg: { // 发送消息功能
				if (!isLoadCompleted) // 消息是否读取完成？
					break;

				if (!csd.canCommomChat()) { // 不能聊天
					if (identity == IDENTITY_IN_CHAT_USER // 用户
							|| (identity == IDENTITY_IN_CHAT_EXPERT && otherInfo.identity == 2)) { // 专家
						Toast.makeText(activity, "您还未购买专家的咨询服务，不能发送消息", Toast.LENGTH_SHORT).show();
					} else if (identity == IDENTITY_IN_CHAT_EXPERT) {
						Toast.makeText(activity, "对方没有购买您的服务,暂不能聊天", Toast.LENGTH_SHORT).show();
					}
					break;
				}

				String content = etContent.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					generateTextMsg(content);
					etContent.setText("");
				}
				break;
			}
			case R.id.iv_camera: // 图片功能
				if (!csd.canCommomChat()) {
					if (identity == IDENTITY_IN_CHAT_USER
							|| (identity == IDENTITY_IN_CHAT_EXPERT && otherInfo.identity == 2)) {
						Toast.makeText(activity, "您还未购买专家的咨询服务，不能发送图片", Toast.LENGTH_SHORT)
						.show();
					} else if (identity == IDENTITY_IN_CHAT_EXPERT) {
						Toast.makeText(activity, "对方没有购买您的服务,暂不能聊天", Toast.LENGTH_SHORT).show();
					}
					break;
				}

				// The picker dialog and its buttons are built on the first tap and reused; the
				// buttons share this listener, so their ids are handled in this switch.
				if (dialogContentView == null) {
					dialogInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					dialogContentView = dialogInflater.inflate(R.layout.dg_chat_image, null);
					btnCancelImage = (Button) dialogContentView.findViewById(R.id.btn_image_cancel);
					btnCamera = (Button) dialogContentView.findViewById(R.id.btn_image_camera);
					btnAlbum = (Button) dialogContentView.findViewById(R.id.btn_image_album);
					btnCancelImage.setOnClickListener(onClickListener);
					btnCamera.setOnClickListener(onClickListener);
					btnAlbum.setOnClickListener(onClickListener);
				}
				if (photoDialog == null) {
					photoDialog = PhotoDialog.makePopup(activity, dialogContentView);
				}
				photoDialog.show();
				break;
			case R.id.iv_big_image:
				ivBigImage.setVisibility(View.GONE);
				break;
			case R.id.btn_image_cancel:
				PhotoDialog.dismissDialog(photoDialog);
				break;
			case R.id.btn_image_camera:
				if (isLoadCompleted) {
					startCamera();
				}
				break;
			case R.id.btn_image_album:
				if (isLoadCompleted) {
					startAlbum();
				}
				break;
			case R.id.iv_close_chat_price:
				rlServicePrice.setVisibility(View.GONE);
				break;
			case R.id.tv_buy_chat_service: { // 点击购买图文通话服务
				final Intent it = new Intent(activity, BuyGraphicConsultActivity.class);
				// Without a known message service id, the expert's product list is fetched and the
				// first product of type 1 is bought; either way this screen closes once the
				// purchase screen opens.
				if (csd.msgservid == 0) {
					OkHttpClientManager.getInstance(activity).getWithToken(url,
							new OkHttpClientManager.ResultCallback<ServiceProductVo>() {
						@Override
						public void onResponse(
								ServiceProductVo result) {
							List<ServiceProductVo.ServiceProduct> list =	result.serviceproducts;
									if (list == null || list.size() == 0)
										return;
									for (int i = 0; i < list
											.size(); i++) {
										if (list.get(i).servicetype == 1) {
											it.putExtra(
													"com.talbeno.daniujia.extra.SERVE_PROD_ID",
													list.get(i).id);
											startActivity(it);
											finish();
											return;
										}
									}
								}

							});
				} else {
					it.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", csd.msgservid);
					startActivity(it);
					finish();
				}
				break;
			}
			case R.id.iv_title_back:
				finish();
				break;
			// Customer service chats call directly. In normal chats the user role buys a call
			// service when none is held, and otherwise opens the single order or the order list;
			// the expert role buys, ends the only service, or opens the list.
			case R.id.iv_title_right:
				if (csd.customercare == 1) { // 与客服聊天
					gotoPhone();
				} else if (csd.customercare == 0) {
					if (identity == IDENTITY_IN_CHAT_USER) { // 用户身份
						// With no voice service, the call product is found by servicetype 2 in the
						// fetched list unless csd already has telservid.
						if (csd.getVoiceServiceNum() == 0) { // 没有网络通话服务
							if (csd.telservid == 0) { // 没有网络通话套餐ID
								OkHttpClientManager.getInstance(activity).getWithToken(url,
										new OkHttpClientManager.ResultCallback<ServiceProductVo>() {
									@Override
									public void onResponse(
											ServiceProductVo result) {
										List<ServiceProductVo.ServiceProduct> list =	result.serviceproducts;
												if (list == null
														|| list.size() == 0)
													return;
												for (int i = 0; i < list
														.size(); i++) {
													if (list.get(i).servicetype == 2) {
														Intent it = new Intent(
																activity,
																BuyNetConsultActivity.class);
														it.putExtra(
																"com.talbeno.daniujia.extra.SERVE_PROD_ID",
																list.get(i).id);
														startActivity(it);
														finish();
														return;
													}
												}
											}
										});
							} else {
								Intent it = new Intent(activity, BuyNetConsultActivity.class);
								it.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", csd.telservid);
								startActivity(it);
								finish();
							}
						} else {
							// One service opens that service's order detail directly; more than
							// one opens the list to pick from.
							if (csd.getServiceNum() == 1) { // 只有一个服务
								int orderId = csd.servicelist.get(0).id;
								gotoOrderDetail(orderId); // 跳转到订单详情
							} else {
								gotoOrderList(); // 跳转到订单列表
							}
						}
					} else if (identity == IDENTITY_IN_CHAT_EXPERT) { // 专家身份
						// An expert with no service can buy only when the partner is also an
						// expert (identity 2).
						if (csd.getServiceNum() == 0) { // 没有服务
							if (otherInfo.identity == 2) {
								OkHttpClientManager.getInstance(activity).getWithToken(
										url, new OkHttpClientManager.ResultCallback<ServiceProductVo>() {
													@Override
													public void onResponse(
															ServiceProductVo result) {
														List<ServiceProductVo.ServiceProduct> list =	result.serviceproducts;
																if (list == null || list.size() == 0)
																	return;
																for (int i = 0; i < list.size(); i++) {
																	if (list.get(i).servicetype == 2) {
																		Intent it = new Intent(
																				activity,
																				BuyNetConsultActivity.class);
																		it.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", list.get(i).id);
																		startActivity(it);
																		finish();
																		return;
																	}
																}
															}
														});
							}
						} else {
							// With a single service, its type decides the confirmation text, and
							// confirming sends the end card for the first service's id; with more
							// than one, the order list returns the chosen order through
							// END_SERVER_REQ_CODE.
							if (csd.getServiceNum() == 1) {
								String content = "";
								csd.curServType = csd.servicelist.get(0).servicetype;
								if (csd.curServType == 1) {
									content = "是否结束当前图文咨询服务，让用户进行评价？";
								} else if (csd.curServType == 2) {
									content = "是否结束当前网络通话服务，让用户进行评价？";
								} else if (csd.curServType == 3) {
									content = "是否结束当前线下咨询服务，让用户进行评价？";
								}
								BaseMsgDlg dlg = new BaseMsgDlg(activity);
								dlg.setBtnName(DialogInterface.BUTTON_POSITIVE, R.string.confirm);
								dlg.setBtnName(DialogInterface.BUTTON_NEGATIVE, R.string.cancel);
								dlg.setTitle("系统消息");
								dlg.setMsg(content);
								dlg.setOnClickListener(new BaseDialog.DialogClickListener() {
									@Override
									public void onOK() {
										sendEndMsg(csd.curServType,
												csd.servicelist.get(0).id);
									}
								});
								dlg.show();
							} else {
								gotoOrderList();
							}
						}
					}
				}
				break;

			// The button stays disabled while the call screen opens, which keeps a second tap from
			// starting another call; onResume enables it again.
			case R.id.iv_title_more:
				if (csd.canCommomChat()) {
					ivMore.setEnabled(false);
					gotoPhone();
				}
				break;

			}
		}
	};

	LoadChatContentCallback callback = new LoadChatContentCallback() {

		@Override
		public void onLoad(final List<ChatDetail> chatDetails) {
			// A null page ends loading without going through mHandler, so the refresh animation is
			// not stopped on this path.
			if (chatDetails == null) {
				isLoadCompleted = true;
			} else {
				Message msg = Message.obtain();
				msg.what = LOAD_DATA_CODE;
				msg.obj = chatDetails;
				mHandler.sendMessage(msg);
				
				// Image paths from each page are added to the pager on the UI thread, after the
				// page itself, in the same order the page came back.
				runOnUiThread(new Runnable() {
					public void run() {
						// Each image with a local path is added as an older page: to the front of
						// list_pic and to the end of picPaths.
						for (int i = 0; i < chatDetails.size(); i++) {
							if (chatDetails.get(i).getMsgType() == 2) {
								final String path = chatDetails.get(i).getImage_path();
								if (path != null) {
									File file = new File(path);
									SampleSizeImage(file, true);
								}
							}
						}
					}
				});
			}
		}
	};

	/**
	 * Receives a page of stored messages from loadRunnable; null means the query produced nothing
	 * to show.
	 */
	public interface LoadChatContentCallback {
		void onLoad(List<ChatDetail> chatDetails);
	}

	/**
	 * Called when QiniuDownloadUtil has finished writing a downloaded image to its local file.
	 */
	public interface DownloadCallback {
		void downloadComplete();
	}

	/**
	 * 加载数据
	 */
	Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {
			if (callback == null)
				return;

			List<ChatDetail> chatDetailList = new ArrayList<ChatDetail>();
			// The first page is the newest 20 rows of this chat, newest first.
			if (loadIndex == 0) { // 第一次加载
				// Offset is loadIndex, which is zero in this branch, so the query starts at the
				// newest row.
				chatDetailList = DataSupport.where("chatId=?", String.valueOf(otherInfo.chatId))
						.order("time desc").limit(EVERY_LOAD_COUNT).offset(loadIndex).find(ChatDetail.class);// 缺省下，关联关系不会加载
			} else {
				// Older pages are the newest 20 rows whose time is before the oldest message shown.
				chatDetailList = DataSupport
						.where("chatId=? and time<?", String.valueOf(otherInfo.chatId),
								String.valueOf(msgList.get(0).getTime()))
								.order("time desc").limit(EVERY_LOAD_COUNT).find(ChatDetail.class);
			}
			// The result goes through callback, which hands it to mHandler, so the rows are merged
			// into msgList on the main thread whichever thread ran this query.
			callback.onLoad(chatDetailList);
		}
	};
}
