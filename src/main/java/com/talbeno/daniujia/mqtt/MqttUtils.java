/*
 * Static MQTT client wrapper. connect, subscribe, unsubscribe, publish and close all run in order
 * on one daemon thread. Because of that, a task queued after connect always sees the client that
 * connect built, or null. Paho callbacks are moved to the main thread and handed to the current
 * MqttCallbackHandler. That handler is rebuilt whenever a screen sets or clears its chat or
 * real-time callback, so incoming messages go to msgHandler only while some screen is listening.
 * Send results for chat messages come back on the main thread through msgHandler.onSend.
 */
package com.talbeno.daniujia.mqtt;

import android.os.Handler;
import android.os.Looper;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.bridge.Driver;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.MessageImpl;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.domain.resp.ConsultSubscribVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.SpecificJsonUtils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * MQTT客户端。客户端id和自己的主题都是登录用户的用户名; 专家另外订阅自己开启的咨询领域。
 * 连接、订阅、发布都在一个单独的线程上依次执行; 收到的消息和断线都转到主线程交给MqttCallbackHandler,
 * 有界面注册回调时它再交给MqttMsgCallbackHandler, 没有时由它自己存库并通知。
 */
public class MqttUtils {

    /**
     * volatile because the mqtt thread replaces or nulls it while isConnected reads it from other
     * threads.
     */
    private static volatile MqttClient client;

    /**
     * A single thread makes every client operation strictly FIFO, so no two tasks touch the client
     * at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "mqtt");
            // Daemon, so this thread does not keep the process alive.
            t.setDaemon(true);
            return t;
        }
    });

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final MqttMsgCallbackHandler msgHandler = new MqttMsgCallbackHandler();

    /** 注册回调的界面的hashCode, 只有同一个界面能清除自己的回调 */
    private static int chatCallbackKey;
    /**
     * Holds the key of whoever last set the real-time callback, used the same way as
     * chatCallbackKey.
     */
    private static int realTimeChatCallbackKey;

    /**
     * Replaced, not changed, by updateCallbackHandler, and read on the main thread when each
     * callback runs.
     */
    private static MqttCallbackHandler callbackHandler;

    /**
     * Paho的回调在它自己的线程, 这里转到主线程
     */
    private static final MqttCallback mainThreadCallback = new MqttCallback() {
        @Override
        public void connectionLost(final Throwable cause) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The field is read when the runnable runs, so the newest handler receives the
                    // event.
                    callbackHandler.connectionLost(cause);
                }
            });
        }

        @Override
        public void messageArrived(final String topic, final MqttMessage message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbackHandler.messageArrived(topic, message);
                }
            });
        }

        // Delivery acknowledgements are ignored, and sendChatMsg reports success once publish
        // returns.
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /**
     * 登录后连接, 已用同一用户连上时什么都不做
     */
    public static void connect() {
        // The user name is read on the calling thread, before the task is queued.
        final String clientId = UserModule.Instance.getUserInfo().getUsername();
        // The handler is rebuilt first so it is in place before any message can arrive on the new
        // client.
        updateCallbackHandler();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Calling connect again for the user who is already connected does nothing, but a
                // different user name forces a new client.
                if (client != null && client.isConnected() && client.getClientId().equals(clientId)) {
                    return;
                }
                // Any earlier client, connected or not, is disconnected and closed before the new
                // one replaces it.
                closeClient();
                Connection.getInstance().id = clientId;
                Connection.getInstance().hostName = URI.create(Config.MQTT_SERVER_URI).getHost();
                try {
                    // MemoryPersistence keeps in-flight QoS state only for the life of the
                    // process.
                    client = new MqttClient(Config.MQTT_SERVER_URI, clientId, new MemoryPersistence());
                    client.setCallback(mainThreadCallback);
                    MqttConnectOptions options = new MqttConnectOptions();
                    // 保留订阅, 离线时的消息上线后收到
                    options.setCleanSession(false);
                    client.connect(options);
                    // Each user receives direct messages on a topic equal to their own user name,
                    // at QoS 1.
                    client.subscribe(clientId, 1);
                } catch (MqttException e) {
                    // If connect throws, client stays set but not connected, so isConnected is
                    // false and a later connect closes it and tries again.
                    e.printStackTrace();
                }
            }
        });
        if (UserModule.Instance.getIdentity() == UserModule.IDENTITY.IDENTITY_EXPERT) {
            // This HTTP call starts after the connect task is queued, so the subscribe it queues
            // later runs after that task on the FIFO executor.
            subscribeConsults();
        }
    }

    /**
     * 专家订阅已开启的咨询领域
     */
    private static void subscribeConsults() {
        String url = Config.WEB_API_SERVER + "/user/subscribes/consultinfos/" + UserModule.Instance.getUserInfo().getUserId();
        OkHttpClientManager.getInstance(null).getWithToken(false, url, new OkHttpClientManager.ResultCallback<ConsultSubscribVo>() {
            @Override
            public void onResponse(ConsultSubscribVo result) {
                List<String> topics = new ArrayList<String>();
                for (ConsultSubscribVo.SubscribDetail sd : result.subscribes) {
                    if (sd.isSubscribed()) {
                        // Each topic is the configured prefix followed by the sub-category code,
                        // and only fields flagged as subscribed are added.
                        topics.add(Config.PREFIX_SUBSCRIBE_CONSULT + sd.subcatcode);
                    }
                }
                // An empty list sends no subscribe request at all.
                if (!topics.isEmpty()) {
                    subscribe(topics.toArray(new String[topics.size()]));
                }
            }
        });
    }

    public static void reconnect() {
        // Does nothing once the user has logged out, so PollManager's calls stop creating clients.
        if (UserModule.Instance.isLogin() && !isConnected()) {
            connect();
        }
    }

    public static boolean isConnected() {
        // A local copy keeps both checks on the same object while the mqtt thread may set the
        // field to null.
        MqttClient c = client;
        return c != null && c.isConnected();
    }

    public static void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeClient();
            }
        });
    }

    /**
     * 连接断开后释放客户端, 重连时重新创建
     */
    public static void handleConnectionLost() {
        // Only closes the client. The next connect, for example from PollManager through
        // reconnect, builds a new one.
        disconnect();
    }

    private static void closeClient() {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                // Disconnecting is skipped when the client is not connected, but close always
                // runs.
                client.disconnect();
            }
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // Set to null even after an exception, so the next connect starts from nothing.
        client = null;
    }

    public static void subscribe(String topic) {
        subscribe(new String[]{topic});
    }

    public static void subscribe(final String[] topics) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With no client the request is dropped rather than kept, so callers must
                // subscribe again after the next connect.
                if (client == null) {
                    return;
                }
                // Every topic gets QoS 1, for example two topics give {1, 1}.
                int[] qos = new int[topics.length];
                Arrays.fill(qos, 1);
                try {
                    client.subscribe(topics, qos);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void unsubscribe(final String topic) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    return;
                }
                try {
                    client.unsubscribe(topic);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void publish(final String topic, final JSONObject json, final int qos) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The caller chooses QoS, and the message is never retained.
                doPublish(topic, json.toString(), qos, false);
            }
        });
    }

    public static void publish(final String topic, final String msg, final boolean retained) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Always QoS 1, with the retain flag left to the caller.
                doPublish(topic, msg, 1, retained);
            }
        });
    }

    /**
     * 在MQTT线程调用
     */
    private static boolean doPublish(String topic, String msg, int qos, boolean retained) {
        // Returns false instead of throwing when there is no client, and sendChatMsg passes that
        // false on as a failed send.
        if (client == null) {
            return false;
        }
        try {
            // Payloads are UTF-8 bytes of the JSON text.
            client.publish(topic, msg.getBytes(Charset.forName("UTF-8")), qos, retained);
            return true;
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发送聊天消息, 结果通过聊天回调的onSend在主线程返回
     */
    public static void sendChatMsg(ChatDetail chatDetail, final OtherInfo otherInfo) {
        MessageImpl msg = new MessageImpl();
        msg.msgType = 1;
        msg.chatId = chatDetail.getChatId();
        msg.fromUser = UserModule.Instance.getUserInfo().getUsername();
        msg.toUser = otherInfo.username;
        // The JSON is built on the calling thread, so only the string travels to the mqtt thread.
        final String json = SpecificJsonUtils.generateChatJson(chatDetail, msg).toString();
        // The message time as a string is the key that onSend uses to match the result to the
        // message waiting to be sent.
        final String time = String.valueOf(chatDetail.getTime());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Chat messages are published to the partner's user-name topic, the same topic
                // that partner subscribes to in connect.
                final boolean isSuccess = doPublish(otherInfo.username, json, 1, false);
                // The result is moved back to the main thread because msgHandler's callbacks touch
                // the screen.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        msgHandler.onSend(isSuccess, time);
                    }
                });
            }
        });
    }

    /**
     * 已读确认
     */
    public static void sendCheckMsg(ChatDetail chatDetail, OtherInfo otherInfo) {
        // Read receipts go to the partner's topic at QoS 1 and are not retained.
        publish(otherInfo.username, SpecificJsonUtils.generateCheckJson(chatDetail, otherInfo.username), 1);
    }

    public static void sendCandidate(IceCandidate candidate, Driver driver) {
        JSONObject content = new JSONObject();
        try {
            // A JSON error is only logged, and the message is sent anyway with whatever fields
            // were put.
            content.put("type", "candidate");
            content.put("ID", candidate.sdpMid);
            content.put("label", candidate.sdpMLineIndex);
            content.put("candidate", candidate.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MessageImpl msg = generateRTCMsg(100, driver.getOtherInfo());
        msg.content = content;
        // ICE candidates and close messages use QoS 0, so a lost one is not resent.
        publish(msg.toUser, SpecificJsonUtils.generateRTCJson(msg), 0);
    }

    /**
     * 结束通话
     */
    public static void sendCloseMsg(Driver driver) {
        MessageImpl msg = generateRTCMsg(102, driver.getOtherInfo());
        publish(msg.toUser, SpecificJsonUtils.generateRTCJson(msg), 0);
    }

    private static MessageImpl generateRTCMsg(int msgType, OtherInfo otherInfo) {
        MessageImpl msg = new MessageImpl();
        msg.msgType = msgType;
        msg.fromUser = UserModule.Instance.getUserInfo().getUsername();
        msg.toUser = otherInfo.username;
        msg.chatId = otherInfo.chatId;
        return msg;
    }

    public static void setChatCallback(MqttMsgCallbackHandler.MqttChatCallback callback, int key) {
        // A null callback only clears when its key matches the one stored. For example, if screen
        // A registers with key 11 and screen B then with key 22, A clearing with 11 is ignored and
        // B's callback stays. A non-null callback always replaces the current one and its key.
        if (callback == null && key != chatCallbackKey) {
            return;
        }
        chatCallbackKey = key;
        msgHandler.chatCallback = callback;
        updateCallbackHandler();
    }

    public static void setRealTimeChatCallback(MqttMsgCallbackHandler.MqttRealTimeChatCallback callback, int key) {
        if (callback == null && key != realTimeChatCallbackKey) {
            return;
        }
        realTimeChatCallbackKey = key;
        msgHandler.realTimeChatCallback = callback;
        updateCallbackHandler();
    }

    /**
     * 有界面回调时才把msgHandler交给MqttCallbackHandler
     */
    private static void updateCallbackHandler() {
        // Checks both callbacks, so msgHandler stays in use while either screen is registered.
        boolean hasUi = msgHandler.chatCallback != null || msgHandler.realTimeChatCallback != null;
        callbackHandler = new MqttCallbackHandler(App.get(), hasUi ? msgHandler : null);
    }
}
