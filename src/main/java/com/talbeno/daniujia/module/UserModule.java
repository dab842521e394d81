/*
 * Holds the process-wide session state of the current user in a single enum instance: token,
 * profile, call flags, login flags and an unread count. setUserInfo starts a new session by
 * resetting the multi-login flag and the unread counter. When given null, it also blanks the
 * token, disconnects MQTT and closes the LitePal database connection. The unread count stays at 0
 * until initUnReadMsgCount enables changes. The fields are plain and are read and written without
 * synchronization.
 */
package com.talbeno.daniujia.module;

import android.text.TextUtils;

import com.talbeno.daniujia.domain.UserInfo;
import com.talbeno.daniujia.mqtt.MqttUtils;

import org.litepal.tablemanager.Connector;

/**
 * 用户相关信息控制中心
 */
public enum UserModule {
    /**
     * The sole instance, created by the JVM on first use.
     */
    Instance;

    public enum IDENTITY {
        IDENTITY_NONE, IDENTITY_USER, IDENTITY_EXPERT
    }

    private String token;
    private UserInfo userInfo;
    private boolean isInCall;
    private boolean invicator;

    /**
     * 当前用户的消息未读数(主要是未处理的会话个数)
     */
    private boolean canChangeUnReadMsgCount = false;
    private int unReadMsgCount = 0;

    private boolean isMulityLogin = false;

    private boolean registerDirect2UI = false;//注册时是否直接进入主界面，默认是保存完信息，点击确认之后才进入主界面

    //mqtt登录错误标志位？？？
    private boolean mqttLoginError = false;

    public boolean isRegisterDirect2UI() {
        return registerDirect2UI;
    }

    public boolean isMqttLoginError() {
        return mqttLoginError;
    }

    public void setMqttLoginError(boolean mqttLoginError) {
        this.mqttLoginError = mqttLoginError;
    }

    public void setRegisterDirect2UI(boolean registerDirect2UI) {
        this.registerDirect2UI = registerDirect2UI;
    }

    public boolean isMulityLogin() {
        return isMulityLogin;
    }

    public void setMulityLogin(boolean isMulityLogin) {
        this.isMulityLogin = isMulityLogin;
    }

    /**
     * Reads the field directly rather than through getUserInfo, so this check never creates an
     * empty profile.
     */
    public boolean isLogin() {
        return userInfo != null && userInfo.getUserId() != 0 && !TextUtils.isEmpty(userInfo.getUsername());
    }

    /**
     * Keeps the last non-null token given to setToken; getToken falls back to it whenever token is
     * null.
     */
    private String tokenCopy;

    /**
     * 获取token
     */
    public String getToken() {
        // Example: setToken("a") then setToken(null) leaves getToken returning "a", which is also
        // stored back. After setUserInfo(null) the token is "", not null, so the fallback is not
        // used and "" is returned.
        if (token == null) {
            token = tokenCopy;
        }
        return token;
    }

    /**
     * 设置token
     */
    public void setToken(String token) {
        if (token != null) {
            tokenCopy = token;
        }
        this.token = token;
    }

    public UserInfo getUserInfo() {
        // Never returns null. Once an empty UserInfo has been created here, getIdentity no longer
        // returns IDENTITY_NONE.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        isMulityLogin = false;
        canChangeUnReadMsgCount = false;
        unReadMsgCount = 0;
        // Logout path: the token is cleared, MQTT is disconnected and the database connection is
        // closed.
        if (userInfo == null) {
            token = "";
            MqttUtils.disconnect();
            Connector.closeConnection();
        }
    }

    public boolean isInCall() {
        return isInCall;
    }

    public void setIsInCall(boolean isInCall) {
        this.isInCall = isInCall;
    }

    public boolean isInvicator() {
        return invicator;
    }

    public void setInvicator(boolean invicator) {
        this.invicator = invicator;
    }

    public void setInCall(boolean isInCall) {
        this.isInCall = isInCall;
    }

    /**
     * 获取未读消息数
     * @return
     */
    public int getUnReadMsgCount() {
        return unReadMsgCount;
    }

    /**
     * 减少未读消息数
     * @param dec
     * @return
     */
    public int decreaseUnReadMsg(int dec) {
        // Changes the count only after initUnReadMsgCount, and floors it at 0. For example, 5 with
        // dec 2 gives 3, and 3 with dec 5 gives 0.
        if (canChangeUnReadMsgCount) {
            if (unReadMsgCount >= dec) {
                unReadMsgCount = unReadMsgCount - dec;
            } else {
                unReadMsgCount = 0;
            }
        }
        return unReadMsgCount;
    }

    /**
     * Enables counting and replaces the current count with count.
     */
    public void initUnReadMsgCount(int count) {
        canChangeUnReadMsgCount = true;
        unReadMsgCount = 0;
        unReadMsgCount += count;
    }

    public int increaseUnReadMsg(int inc) {
        if (canChangeUnReadMsgCount) {
            unReadMsgCount += inc;
        }
        return unReadMsgCount;
    }

    public void setDefaultUnReadMsgCount() {
        // While counting is disabled the count is already 0, because only setUserInfo disables it
        // and it also zeroes the count.
        if (canChangeUnReadMsgCount) {
            unReadMsgCount = 0;
        }
    }

    public IDENTITY getIdentity() {
        // Identity 1 maps to IDENTITY_USER and any other value to IDENTITY_EXPERT. Only a null
        // profile gives IDENTITY_NONE.
        return userInfo != null ? (userInfo.getIdentity() == 1 ? IDENTITY.IDENTITY_USER : IDENTITY.IDENTITY_EXPERT) : IDENTITY.IDENTITY_NONE;
    }
}
