package com.talbeno.daniujia.mqtt;

import com.talbeno.daniujia.utils.SpecificJsonUtils;

import org.json.JSONException;

/**
 * 把MqttCallbackHandler收到的消息转给界面通过MqttUtils注册的回调。在主线程调用。
 */
public class MqttMsgCallbackHandler {

    MqttChatCallback chatCallback;

    MqttRealTimeChatCallback realTimeChatCallback;

    /**
     * With no chat screen registered, the message is parsed and saved here. A JSON error goes to
     * the caller.
     */
    public void onRecvChatMsg(String msg) throws JSONException {
        if (chatCallback != null) {
            chatCallback.onRecvChat(msg);
        } else {
            // 只有通话界面时, 和没有界面回调时一样存库计数
            SpecificJsonUtils.saveRecvChat(SpecificJsonUtils.generateObjFromJson(msg));
        }
    }

    /**
     * Read confirmations are dropped while no chat screen is registered.
     */
    public void onRecvChatConfirmMsg(int chatId, long time) {
        if (chatCallback != null) {
            chatCallback.onRecvChatConfirm(chatId, time);
        }
    }

    /**
     * 聊天消息发送的结果, time 是消息的时间
     */
    void onSend(boolean isSuccess, String time) {
        if (chatCallback != null) {
            chatCallback.onSend(isSuccess, time);
        }
    }

    /**
     * Call events are dropped while no call screen is registered.
     */
    public void onCallReq(String msg) {
        if (realTimeChatCallback != null) {
            realTimeChatCallback.onCallReq(msg);
        }
    }

    public void onCallStart(String msg) {
        if (realTimeChatCallback != null) {
            realTimeChatCallback.onCallStart(msg);
        }
    }

    public void onCallEnd(String msg) {
        if (realTimeChatCallback != null) {
            realTimeChatCallback.onCallEnd(msg);
        }
    }

    public void onConnLost() {
        // 界面回调没有断线的处理, 重连由MqttUtils和PollManager负责
    }

    /**
     * 聊天界面
     */
    public interface MqttChatCallback {
        void onRecvChat(String msg);

        void onRecvChatConfirm(int chatId, long time);

        void onSend(boolean isSuccess, String time);
    }

    /**
     * 网络通话界面
     */
    public interface MqttRealTimeChatCallback {
        void onCallReq(String msg);

        void onCallStart(String msg);

        void onCallEnd(String msg);
    }
}
