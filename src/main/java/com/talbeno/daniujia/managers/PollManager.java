/*
 * Retries the MQTT connection every five seconds on the main thread until it is connected, the
 * user has logged out, or the MQTT login has failed. init starts the loop, and the isPolling flag
 * stops a second call from posting a second copy of the runnable.
 */
package com.talbeno.daniujia.managers;

import android.os.Handler;
import android.os.Looper;

import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;

/**
 * MQTT断线后的轮询: 定时重连, 直到连上、用户退出或者MQTT登录出错
 */
public enum PollManager {
    Instance;

    private static final long POLL_INTERVAL = 5000;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean isPolling = false;

    /**
     * 开始轮询, 已在轮询时不重复开始
     */
    public void init() {
        if (isPolling) {
            return;
        }
        isPolling = true;
        mHandler.postDelayed(pollRunnable, POLL_INTERVAL);
    }

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (MqttUtils.isConnected() || !UserModule.Instance.isLogin() || UserModule.Instance.isMqttLoginError()) {
                // Clearing the flag here lets a later init start a fresh loop.
                isPolling = false;
                return;
            }
            MqttUtils.reconnect();
            mHandler.postDelayed(this, POLL_INTERVAL);
        }
    };
}
