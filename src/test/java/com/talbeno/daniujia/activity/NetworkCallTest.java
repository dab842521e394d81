package com.talbeno.daniujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talbeno.daniujia.activity.BuyAndPayTest.logIn;
import static com.talbeno.daniujia.activity.SignInTest.text;
import static com.talbeno.daniujia.activity.SignInTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.ChatRecord;
import com.talbeno.daniujia.domain.ChatServerDetail;
import com.talbeno.daniujia.domain.ChatService;
import com.talbeno.daniujia.domain.MessageImpl;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.utils.SpecificJsonUtils;
import com.talbeno.daniujia.webrtc.PeerConnectionClient;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * A network call between the consultant zhanglaoshi and the seed's user 1200 (tonghua_yonghu), who
 * bought 30 minutes of his calls in chat 1200 (order 1200): one side is the app, through its own
 * screens and RTC code over the WebRTC stand-in, the other a paho client speaking the app's JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCallTest {

    /**
     * Prefix of the app's intent extra keys; the full key is this plus the name, e.g. E +
     * "ORDER_ID".
     */
    private static final String E = "com.talbeno.daniujia.extra.";
    private static final String USER = "tonghua_yonghu", CONSULTANT = "zhanglaoshi";
    private static final int CHAT_ID = 1200;
    /** the other side's description, as its device writes it */
    private static final String SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "a=msid-semantic: WMS ARDAMS\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";

    /**
     * One broker client per test. It stands for the other side's device and is disconnected in
     * tearDown.
     */
    private MqttClient peer;
    /** what the app sent to the other side */
    private final List<JSONObject> got = new CopyOnWriteArrayList<JSONObject>();
    /** the screens opened, closed at the end so that no call or chat stays registered */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @After
    public void tearDown() throws Exception {
        // The second test destroys its call screen itself, so screens already destroyed are
        // skipped here.
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (peer != null) {
            peer.disconnect();
        }
        MqttUtils.disconnect();
        // Logged out, so the next test starts without a user.
        UserModule.Instance.setUserInfo(null);
    }

    @Test
    public void theConsultantCallsTheUserWhoAnswersAndTheMinutesComeOffTheServiceBought() throws Exception {
        logIn(CONSULTANT);
        ChatActivity chat = openChat(new OtherInfo(CHAT_ID, 1200, USER, "赵通", "", 1));
        // Read before the call, because the check at the end compares against the server's count
        // and not a fixed number.
        int left = minutesLeft(chat);
        // Subscribed before the call starts: a message that is not retained and is published
        // before the subscription never reaches this client.
        peer(USER);
        chat.findViewById(R.id.iv_title_more).performClick();
        // Only peeked, so the same intent can later be handed to the chat as the request this
        // call's result answers.
        Intent callIntent = shadowOf(chat).peekNextStartedActivity();
        RealTimeChatActivity call = next(RealTimeChatActivity.class).get();
        JSONObject req = receive(101, null);
        assertEquals(CONSULTANT, req.getString("from"));
        // 2 is the consultant's id, the same one rtc() puts in the consultant's messages.
        assertEquals(2, req.getInt("callerid"));
        assertEquals(CHAT_ID, req.getInt("chatid"));
        // Besides the call request, the app posts a text message in the chat.
        assertEquals("拨打网络通话", chatText(receive(1, null)));

        // the user's app answers with its own call request, then its answer to the offer and a candidate
        send(CONSULTANT, rtc(101, USER, CONSULTANT, null));
        assertTrue(receive(100, "offer").getJSONObject("content").getString("sdp").contains("m=audio"));
        send(CONSULTANT, rtc(100, CONSULTANT, USER, new JSONObject().put("type", "answer").put("sdp", SDP)));
        send(CONSULTANT, rtc(100, USER, CONSULTANT, candidate()));
        receive(100, "candidate");
        // The answer button becomes the speaker button once the call is connected.
        waitFor(() -> text(call, R.id.tv_speaker).equals("免提"));
        // ICE connected again after a drop counts on the same timer
        Field events = RealTimeChatActivity.class.getDeclaredField("mPeerConnectionEvents");
        events.setAccessible(true);
        ((PeerConnectionClient.PeerConnectionEvents) events.get(call)).onIceConnected();

        // the timer shows its first second on connecting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(74));
        assertEquals("01:15", text(call, R.id.tv_chat_time));
        // the user hangs up
        send(CONSULTANT, rtc(102, USER, CONSULTANT, null));
        waitFor(call::isFinishing);
        receive(102, null);
        Intent result = shadowOf(call).getResultIntent();
        // Only the tens of seconds are checked, to allow for the time it takes to handle the
        // hang-up.
        assertTrue(result.getStringExtra(E + "PHONE_CALL_TIME").startsWith("01:1"));
        // Handed back as if the call screen had returned to the chat. The chat then posts the end
        // message and books the minutes.
        shadowOf(chat).receiveResult(callIntent, Activity.RESULT_OK, result);
        waitFor(() -> got.stream().anyMatch(m -> "结束网络通话".equals(chatText(m))));
        // 75 s are two minutes
        waitFor(() -> minutesLeft(chat) == left - 2);
    }

    @Test
    public void theUserAnswersTheCallAndIgnoresASecondOneUntilAPhoneCallEndsIt() throws Exception {
        logIn(USER);
        peer(CONSULTANT);
        // The app's own connection must be up, or the request sent next is lost.
        waitFor(MqttUtils::isConnected);
        send(USER, rtc(101, CONSULTANT, USER, null));
        App app = App.get();
        // The incoming call screen is started by the application, not by an activity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<RealTimeChatActivity> controller = next(RealTimeChatActivity.class);
        RealTimeChatActivity call = controller.get();
        // The caller's name comes from the name rtc() puts in the consultant's messages.
        assertEquals("张建国", text(call, R.id.tv_chat_name));
        assertEquals("等待接听", text(call, R.id.tv_chat_time));
        assertEquals("接听", text(call, R.id.tv_speaker));

        call.findViewById(R.id.tv_speaker).performClick();
        // Now the user sends the request, so callerid is the user's id, 1200.
        assertEquals(1200, receive(101, null).getInt("callerid"));
        // another consultant's call request while in this call opens nothing
        send(USER, rtc(101, "lilvshi", USER, null));
        send(USER, rtc(100, CONSULTANT, USER, new JSONObject().put("type", "offer").put("sdp", SDP)));
        send(USER, rtc(100, CONSULTANT, USER, candidate()));
        String answer = receive(100, "answer").getJSONObject("content").getString("sdp");
        // the offer's profile is rewritten before it is taken, and the answer follows it
        assertTrue(answer, answer.contains("m=audio 9 RTP/SAVPF 111"));
        receive(100, "candidate");
        waitFor(() -> text(call, R.id.tv_speaker).equals("免提"));
        assertNull(shadowOf(app).peekNextStartedActivity());
        // a text from the consultant during the call is kept for the chat
        long code = System.currentTimeMillis();
        send(USER, new JSONObject().put("mtype", 1).put("from", CONSULTANT).put("to", USER).put("chatid", CHAT_ID)
                .put("time", code).put("code", code).put("content", new JSONObject().put("ctype", 1).put("msg", "听得到吗")));
        waitFor(() -> DataSupport.where("chatId=?", String.valueOf(CHAT_ID)).find(ChatDetail.class).size() == 1);
        assertEquals("听得到吗", DataSupport.findAll(ChatRecord.class).get(0).getContent());
        // The message is counted unread, since the chat screen is not open.
        assertEquals(1, DataSupport.findAll(ChatRecord.class).get(0).getUnreadMsg());

        // any phone-state change hangs up
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        waitFor(call::isFinishing);
        assertEquals(USER, receive(102, null).getString("from"));
        // Destroyed before the checks: the flags are cleared by the screen's end, and tearDown
        // then skips it.
        controller.pause().stop().destroy();
        assertFalse(UserModule.Instance.isInCall());
        assertFalse(UserModule.Instance.isInvicator());
    }

    @Test
    public void onlyTheConsultantCallsAndHangingUpUnansweredStillTakesAMinute() throws Exception {
        logIn(USER);
        ChatActivity userChat = openChat(new OtherInfo(CHAT_ID, 2, CONSULTANT, "张建国", "", 2));
        // The user's chat hides the call button; only the consultant's shows it.
        assertEquals(View.GONE, userChat.findViewById(R.id.iv_title_more).getVisibility());
        // the user's phone button opens the call service bought
        userChat.findViewById(R.id.iv_title_right).performClick();
        Intent order = shadowOf(userChat).getNextStartedActivity();
        assertEquals(OrderUnfinishedActivity.class.getName(), order.getComponent().getClassName());
        // The order the call service was bought in.
        assertEquals(1200, order.getLongExtra(E + "ORDER_ID", 0));

        // Same test, now as the consultant. The user's chat screen stays open until tearDown.
        logIn(CONSULTANT);
        ChatActivity chat = openChat(new OtherInfo(CHAT_ID, 1200, USER, "赵通", "", 1));
        int left = minutesLeft(chat);
        peer(USER);
        chat.findViewById(R.id.iv_title_more).performClick();
        RealTimeChatActivity call = next(RealTimeChatActivity.class).get();
        receive(101, null);
        // Hung up before any answer from the other side.
        call.findViewById(R.id.tv_hang_up).performClick();
        assertEquals(CONSULTANT, receive(102, null).getString("from"));
        waitFor(() -> minutesLeft(chat) == left - 1);
    }

    /** the chat as a tap on it in the messages tab opens it */
    private ChatActivity openChat(OtherInfo otherInfo) {
        // A bare activity to start from, as the messages tab would.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        UIHelper.gotoChat(main, otherInfo, null);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return next(ChatActivity.class).get();
    }

    /** the call minutes left in the chat, from the server */
    private static int minutesLeft(Activity from) {
        // A chat id with nothing else makes the app fetch the chat's service detail and start a
        // screen with it. Only that start's extra is read; the screen is never built.
        UIHelper.gotoChat(from, new OtherInfo(CHAT_ID, 0, "", "", "", 0), null);
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        ChatServerDetail csd = shadowOf(from).getNextStartedActivity().getParcelableExtra(E + "SERVER_DETAIL");
        for (ChatService service : csd.servicelist) {
            if (service.servicetype == 2) {
                return service.servcnt;
            }
        }
        // 0 when no service of type 2 is listed.
        return 0;
    }

    /** the other side on the broker: it hears what the app sends to the topic */
    private void peer(String topic) throws Exception {
        // A new client id on each run. An MQTT broker drops an earlier connection that has the
        // same id.
        peer = new MqttClient(Config.MQTT_SERVER_URI, "call-" + System.nanoTime(), new MemoryPersistence());
        peer.connect();
        // The listener runs on paho's thread while the test reads and removes entries, hence the
        // copy-on-write list.
        peer.subscribe(topic, 1, (IMqttMessageListener) (t, m) -> got.add(new JSONObject(new String(m.getPayload(), "UTF-8"))));
    }

    private void send(String topic, JSONObject json) throws Exception {
        // QoS 0 and not retained: this only reaches the app if it is connected and subscribed.
        peer.publish(topic, json.toString().getBytes("UTF-8"), 0, false);
    }

    /** the first message of that mtype (and content type) the app has sent, taken off the list */
    private JSONObject receive(int mtype, String type) {
        Supplier<JSONObject> find = () -> got.stream().filter(m -> m.optInt("mtype") == mtype
                && (type == null || type.equals(m.optJSONObject("content").optString("type")))).findFirst().orElse(null);
        waitFor(() -> find.get() != null);
        JSONObject msg = find.get();
        // Removed, so the next call for the same mtype gets the message that came after this one.
        got.remove(msg);
        return msg;
    }

    /** an RTC message as the other side's app writes it */
    private static JSONObject rtc(int mtype, String from, String to, JSONObject content) {
        MessageImpl msg = new MessageImpl();
        msg.msgType = mtype;
        msg.fromUser = from;
        msg.toUser = to;
        msg.chatId = CHAT_ID;
        msg.content = content;
        boolean consultant = from.equals(CONSULTANT);
        msg.name = consultant ? "张建国" : "赵通";
        msg.head = "";
        msg.id = consultant ? 2 : 1200;
        msg.identity = consultant ? 2 : 1;
        // Written by the app's own serializer, so the format is the one the app parses.
        return SpecificJsonUtils.generateRTCJson(msg);
    }

    private static JSONObject candidate() throws Exception {
        return new JSONObject().put("type", "candidate").put("ID", "audio").put("label", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0");
    }

    private static String chatText(JSONObject msg) {
        JSONObject content = msg.optJSONObject("content");
        // null for anything other than a text message.
        return msg.optInt("mtype") == 1 && content != null ? content.optString("msg") : null;
    }

    /** the screen the app started last, opened */
    private <T extends Activity> ActivityController<T> next(Class<T> expected) {
        // Taken off the app's list of starts, so the next call sees the start after this one.
        Intent intent = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        opened.add(controller);
        waitFor(() -> true);
        return controller;
    }
}
