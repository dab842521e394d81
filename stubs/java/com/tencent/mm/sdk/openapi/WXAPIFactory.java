// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory: WeChat is not installed unless a test sets it;
// a payment is cancelled unless a test sets it paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

    private static volatile boolean installed;

    private static volatile BaseReq lastReq;

    private static volatile boolean paid;

    // Test hook: true makes the following payments answer done (errCode 0) instead of cancelled (-2).
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    // Test hook: true makes WeChat count as installed and supporting the API.
    public static void setWXAppInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    // Test hook: the last request handed to WeChat (null if none).
    public static BaseReq getLastReq() {
        return lastReq;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                // Equals installed here; the SDK also checks the installed WeChat version.
                return installed;
            }

            @Override
            public boolean registerApp(String appId) {
                return installed;
            }

            // Without WeChat the request goes nowhere; with it, it is kept, and a payment is answered as WeChat does:
            // it starts the app's wxapi.WXPayEntryActivity with the result.
            @Override
            public boolean sendReq(BaseReq req) {
                if (!installed) {
                    return false;
                }
                lastReq = req;
                if (req instanceof PayReq) {
                    final Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("_wxapi_command_type", PayResp.TYPE)
                            .putExtra("_wxapi_baseresp_errcode", paid ? 0 : -2)
                            .putExtra("_wxapi_payresp_prepayid", ((PayReq) req).prepayId);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            context.startActivity(answer);
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Only pay answers are read here; the SDK's handleIntent also passes on other
                // requests and responses.
                if (intent == null || intent.getIntExtra("_wxapi_command_type", 0) != PayResp.TYPE) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", -2);
                resp.prepayId = intent.getStringExtra("_wxapi_payresp_prepayid");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
