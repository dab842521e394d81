// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory: WeChat is not installed unless a test sets it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static volatile boolean installed;

    private static volatile BaseReq lastReq;

    // Test hook: true makes WeChat count as installed and supporting the API.
    public static void setWXAppInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    // Test hook: the last request handed to WeChat (null if none).
    public static BaseReq getLastReq() {
        return lastReq;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return installed;
            }

            @Override
            public boolean registerApp(String appId) {
                return installed;
            }

            // Without WeChat the request goes nowhere; with it, it is kept and no answer comes back.
            @Override
            public boolean sendReq(BaseReq req) {
                if (!installed) {
                    return false;
                }
                lastReq = req;
                return true;
            }
        };
    }
}
