/*
 * Receives paho MQTT events, parses each payload as JSON and dispatches on its integer mtype. When
 * a MqttMsgCallbackHandler is present, chat and call events go to it. Without one, chat messages
 * are saved locally and may raise a notification, and confirmations update stored messages. Types
 * 10 and 11 clear the UserModule session and open a dialog or the login screen. On connection
 * loss, the UserModule multi-login and login-error flags decide whether PollManager polling
 * starts.
 */
package com.talbeno.daniujia.mqtt;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.LoginActivity;
import com.talbeno.daniujia.activity.RealTimeChatActivity;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.domain.ChatDetail;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.managers.DnjNotificationManager;
import com.talbeno.daniujia.managers.PollManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.LocalStorageUtils;
import com.talbeno.daniujia.utils.LogUtil;
import com.talbeno.daniujia.utils.SpecificJsonUtils;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MqttCallbackHandler implements MqttCallback {

    private Context context;

    /**
     * May be null, in which case chat messages take the storage and notification path.
     */
    private MqttMsgCallbackHandler handler;

    public MqttCallbackHandler(Context context, MqttMsgCallbackHandler handler) {
        this.context = context;

        this.handler = handler;
    }


    @Override
    public void connectionLost(Throwable cause) {

        // Runs on every loss; the rest of the method runs only when cause is non-null.
        MqttUtils.handleConnectionLost();

        if (cause != null) {
            Connection c = Connection.getInstance();

            // The connection_lost format string, filled with the connection id and host name, is
            // only logged.
            String errorMsg = context.getString(R.string.connection_lost, c.getId(), c.getHostName());

            //notify
            if (handler != null) {
                handler.onConnLost();
            }

            //如果不是多点登录的话要看登录的时候是否出现了错误
            if(!UserModule.Instance.isMulityLogin()){
                if(!UserModule.Instance.isMqttLoginError()){
                    //在这里开启轮询
                    PollManager.Instance.init();
                }
            } else {
                UserModule.Instance.setMulityLogin(false);
            }

            LogUtil.e("", errorMsg+"\n"+cause.toString());
        }
    }
    /**
     * Static, so it is shared by every handler instance. It holds the code of the last accepted
     * chat message.
     */
    private static long time_stamp;

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        System.out.println("mqttCallbackhandler  work once");
        //There is no any payload length limitation here.

        final String strMsg = new String(message.getPayload());//消息内容

        LogUtil.d("message", strMsg);
        try {
            JSONObject msgJson = new JSONObject(strMsg);
            System.out.println("-------------》" + msgJson);
            // mtype is read as a string and parsed. A non-numeric value throws
            // NumberFormatException, which the catch below absorbs.
            int mtype = Integer.parseInt(msgJson.getString("mtype"));
            switch (mtype) {
                case 1:
                    long time_receive = msgJson.getLong("code");
                    System.out.println(time_stamp + "----->");
                    // Drops a chat message whose code equals the last accepted one. Only the last
                    // code is compared: codes 5, 5, 6 accept 5 and 6, but 5, 6, 5 accept all
                    // three.
                    if (time_receive != time_stamp) {
                        time_stamp = time_receive;
                        //consult chat message
                        ChatDetail chatDetail = SpecificJsonUtils.generateObjFromJson(strMsg);

                        if (handler != null) {
                            handler.onRecvChatMsg(strMsg);
                        } else {
                            //save in db
                            SpecificJsonUtils.saveRecvChat(chatDetail);
                            //notify user analog once put in background with clean
                            if (!WUtil.isTopActivity()) {
                                // The notification is raised only when WUtil.isTopActivity() is
                                // false.
                                DnjNotificationManager.getInstance(App.getContext()).notify(SpecificJsonUtils.generateNotifyMsg(strMsg));
                            }
                        }
                    }
                    break;
                case 3:
                    int chatId = msgJson.getInt("chatid");
                    long time = msgJson.getLong("ccode");
                    //consult chat response message
                    if (handler != null) {
                        handler.onRecvChatConfirmMsg(chatId, time);
                    } else {
                        LocalStorageUtils.updateMsg(chatId, msgJson.getLong("ccode"));
                    }
                    break;
                case 100:
                    if (handler != null) {
                        handler.onCallStart(strMsg);
                    }
                    break;
                case 101:
                    //call logic
                    if (UserModule.Instance.isInCall() && !UserModule.Instance.isInvicator()) {
                        return;
                    } else {
                        if (UserModule.Instance.isInvicator()) {
                            if (handler != null) {
                                handler.onCallReq(strMsg);
                            }
                        } else {
                            // A missing field throws JSONException, which the catch below absorbs,
                            // and no screen opens.
                            int chatid = msgJson.getInt("chatid");
                            int id = msgJson.getInt("callerid");
                            String username = msgJson.getString("from");
                            String name = msgJson.getString("name");
                            String head = msgJson.getString("head");
                            int identity = msgJson.getInt("identity");

                            OtherInfo otherInfo = new OtherInfo(chatid, id, username, name, head, identity);
                            Intent intent = new Intent(context, RealTimeChatActivity.class);
                            intent.putExtra("com.talbeno.daniujia.extra.CHAT_INFO", otherInfo);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                    break;
                case 102://call end
                    if (handler != null) {
                        handler.onCallEnd(strMsg);
                    }
                    break;
                case 10:
                    // after setUserInfo(null), which clears it: the connection loss that follows starts no polling
                    UserModule.Instance.setUserInfo(null);
                    UserModule.Instance.setMulityLogin(true);
                    SysUtil.removePref("com.talbeno.daniujia.pref.PASSWORD");
                    SysUtil.removePref("com.talbeno.daniujia.pref.ACCOUNT");
                    //start two button dialog acvitiy
                    Intent intent = new Intent();
                    // Opened by class name through the application context, so NEW_TASK is needed.
                    intent.setClassName("com.talbeno.daniujia", "com.talbeno.daniujia.activity.TwoButtonDialogActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.get().startActivity(intent);
                    break;
                case 11:
                    //出现异常使其停止轮询
                    if(!UserModule.Instance.isMqttLoginError()){
                        Toast.makeText(context,"用户名或者密码错误，请重新登录",Toast.LENGTH_SHORT).show();
                    }
                    UserModule.Instance.setMqttLoginError(true);
                    UserModule.Instance.setUserInfo(null);
                    SysUtil.removePref("com.talbeno.daniujia.pref.PASSWORD");
                    SysUtil.removePref("com.talbeno.daniujia.pref.ACCOUNT");
                    //start login activity
                    Intent loginIntent = new Intent();
                    LoginActivity.LoginParam loginParam = new LoginActivity.LoginParam();
                    loginParam.isBackToOld = true;
                    loginIntent.setClassName("com.talbeno.daniujia", "com.talbeno.daniujia.activity.LoginActivity");
                    // The LoginParam with isBackToOld set travels as an intent extra.
                    loginIntent.putExtra("com.talbeno.daniujia.extra.LOGIN_PARAM", loginParam);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.get().startActivity(loginIntent);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivery acknowledgements for outgoing messages are ignored.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}
