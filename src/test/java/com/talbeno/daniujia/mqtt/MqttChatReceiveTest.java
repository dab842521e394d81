/*
 * Starts as a logged-in receiver with its own LitePal database, with the test registered with
 * MsgHelper and a second Paho client connected as the sender. The test publishes chat JSON to the
 * receiver's username as topic before starting the app's connection, then polls the database while
 * running the main looper. The ChatDetail and ChatRecord rows and the count of message 104 show
 * what the handler did.
 */
package com.talbeno.daniujia.mqtt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.ChatRecord;
import com.talbeno.daniujia.domain.MessageImpl;
import com.talbeno.daniujia.domain.UserInfo;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;
import com.talbeno.daniujia.utils.SpecificJsonUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A chat message that another user publishes on the broker reaches the receiving user's MqttUtils
 * connection, is handled by MqttCallbackHandler with no chat screen open and is stored in that
 * user's database; an immediate repeat of the same message code is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttChatReceiveTest {

    private static final String RECEIVER = "xiaoming";
    private static final String SENDER = "zhanglaoshi";
    private static final int CHAT_ID = 7;

    /**
     * How many times message 104 has reached onChatRecord; the test expects one per stored chat
     * message.
     */
    private int chatRecordMsgs;

    /**
     * Only takes effect once setUp passes this test object to registMsg, and stops counting after
     * unRegistMsg in tearDown.
     */
    @OnMsg(msg = { 104 })
    OnMsgCallback onChatRecord = new OnMsgCallback() {
        @Override
        public boolean handleMsg(Message msg) {
            chatRecordMsgs++;
            return true;
        }
    };

    private MqttClient sender;

    @Before
    public void setUp() throws Exception {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(1);
        userInfo.setUsername(RECEIVER);
        userInfo.setIdentity(1);
        UserModule.Instance.setUserInfo(userInfo);
        // Selects the receiver's own database, "dnj_xiaoming", and opens it before any message can
        // arrive.
        Connector.setDBName("dnj_" + RECEIVER);
        Connector.getDatabase();
        MsgHelper.getInstance().registMsg(this);
        // MemoryPersistence keeps the sender's in-flight messages in memory, so no files are
        // written.
        sender = new MqttClient(Config.MQTT_SERVER_URI, SENDER, new MemoryPersistence());
        sender.connect();
    }

    @After
    public void tearDown() throws Exception {
        MsgHelper.getInstance().unRegistMsg(this);
        UserModule.Instance.setUserInfo(null);
        // clears the retained message
        sender.publish(RECEIVER, new byte[0], 1, true);
        sender.disconnect();
    }

    @Test
    public void chatMessageIsStoredOnceAndCountedUnread() throws Exception {
        // The code is the ChatDetail's time. currentTimeMillis makes it new each run, and code + 1
        // below is a different code.
        long code = System.currentTimeMillis();
        // sent before the receiver is online: the broker hands it over on subscription
        sender.publish(RECEIVER, chatJson(code, "你好").getBytes("UTF-8"), 1, true);
        MqttUtils.connect();
        List<ChatDetail> details = waitForDetails(1);
        assertEquals("你好", details.get(0).getContent());
        assertEquals(SENDER, details.get(0).getUsername());
        ChatRecord record = DataSupport.findAll(ChatRecord.class).get(0);
        assertEquals(CHAT_ID, record.getChatId());
        assertEquals(1, record.getUnreadMsg());
        assertEquals(1, chatRecordMsgs);

        // the same code again is dropped; a new code after it is stored
        sender.publish(RECEIVER, chatJson(code, "你好").getBytes("UTF-8"), 1, false);
        // MQTT keeps one client's QoS 1 messages on a topic in order. Once this second row
        // appears, the repeat before it has been handled too.
        sender.publish(RECEIVER, chatJson(code + 1, "在吗").getBytes("UTF-8"), 1, false);
        details = waitForDetails(2);
        assertEquals(2, details.size());
        assertEquals("在吗", details.get(1).getContent());
        // Both messages belong to one chat, so there is still one ChatRecord whose unread count
        // went up.
        assertEquals(1, DataSupport.findAll(ChatRecord.class).size());
        assertEquals(2, DataSupport.findAll(ChatRecord.class).get(0).getUnreadMsg());
        assertEquals(2, chatRecordMsgs);
    }

    private String chatJson(long code, String text) {
        ChatDetail cd = new ChatDetail();
        cd.setMsgType(1);
        cd.setTime(code);
        cd.setContent(text);
        MessageImpl msg = new MessageImpl();
        msg.msgType = 1;
        msg.fromUser = SENDER;
        msg.toUser = RECEIVER;
        msg.chatId = CHAT_ID;
        return SpecificJsonUtils.generateChatJson(cd, msg).toString();
    }

    /**
     * Gives up after 200 polls, about 10 s, and returns whatever rows exist, so the caller's
     * assertions report the shortfall.
     */
    private List<ChatDetail> waitForDetails(int count) throws InterruptedException {
        List<ChatDetail> details = DataSupport.findAll(ChatDetail.class);
        for (int i = 0; i < 200 && details.size() < count; i++) {
            Thread.sleep(50);
            // The sleep lets the Paho thread deliver. idle then runs what it posted to the main
            // looper before the database is read again.
            shadowOf(Looper.getMainLooper()).idle();
            details = DataSupport.findAll(ChatDetail.class);
        }
        return details;
    }
}
