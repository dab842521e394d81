/*
 * Turns a signed order from either of two server responses into a payment request. It registers
 * the order's app id and sends the request to WeChat. The result arrives later through
 * handleIntent, which dispatches it to onResp.
 */
package com.talbeno.daniujia.ctrls;

import android.app.Activity;
import android.content.Intent;

import com.talbeno.daniujia.domain.resp.WeixinOrderVo;
import com.talbeno.daniujia.domain.resp.WxPayRetVo;
import com.talbeno.daniujia.msg.MsgHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Hands a server-signed order to WeChat. WeChat answers by starting wxapi.WXPayEntryActivity,
 * which hands its intent back here: a paid order sends message 204, as Alipay's sends 203.
 */
public class WXPayController implements IWXAPIEventHandler {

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
        // The request field takes the timestamp as a string.
        req.timeStamp = String.valueOf(order.timestamp);
        req.sign = order.sign;
        sendReq(req);
    }

    public void pay(WxPayRetVo order) {
        PayReq req = new PayReq();
        req.appId = order.appid;
        req.partnerId = order.partnerid;
        req.prepayId = order.prepayid;
        // This response carries the package value itself, unlike WeixinOrderVo.
        req.packageValue = order.pkg;
        req.nonceStr = order.noncestr;
        req.timeStamp = String.valueOf(order.timestamp);
        req.sign = order.sign;
        sendReq(req);
    }

    private void sendReq(PayReq req) {
        // The API object was created with a null app id, so registration uses the app id from the
        // order just before sending.
        mApi.registerApp(req.appId);
        mApi.sendReq(req);
    }

    public void handleIntent(Intent intent) {
        mApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other errCode sends nothing.
        if (resp.errCode == 0) {
            MsgHelper.getInstance().sendMsg(204);
        }
    }
}
