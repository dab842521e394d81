package com.talbeno.daniujia.ctrls;

import android.app.Activity;

import com.talbeno.daniujia.domain.resp.WeixinOrderVo;
import com.talbeno.daniujia.domain.resp.WxPayRetVo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Hands a server-signed order to WeChat. The result comes back to the app through WeChat's own
 * callback, not from here.
 */
public class WXPayController {

    private IWXAPI mApi;

    public WXPayController(Activity act) {
        mApi = WXAPIFactory.createWXAPI(act, null);
    }

    public void pay(WeixinOrderVo order) {
        PayReq req = new PayReq();
        req.appId = order.appid;
        req.partnerId = order.partnerid;
        req.prepayId = order.prepayid;
        // 该下单接口不返回package，APP支付固定为Sign=WXPay
        req.packageValue = "Sign=WXPay";
        req.nonceStr = order.noncestr;
        req.timeStamp = String.valueOf(order.timestamp);
        req.sign = order.sign;
        sendReq(req);
    }

    public void pay(WxPayRetVo order) {
        PayReq req = new PayReq();
        req.appId = order.appid;
        req.partnerId = order.partnerid;
        req.prepayId = order.prepayid;
        req.packageValue = order.pkg;
        req.nonceStr = order.noncestr;
        req.timeStamp = String.valueOf(order.timestamp);
        req.sign = order.sign;
        sendReq(req);
    }

    private void sendReq(PayReq req) {
        mApi.registerApp(req.appId);
        mApi.sendReq(req);
    }
}
