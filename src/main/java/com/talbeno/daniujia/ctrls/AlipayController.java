/*
 * Runs an Alipay payment for the given order string on the held activity and, when the parsed
 * status is success, sends message 203 through MsgHelper; any other status is only logged.
 */
package com.talbeno.daniujia.ctrls;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.utils.LogUtil;

public class AlipayController {

    private Activity mActivity;

    public AlipayController(Activity act) {
        mActivity = act;
    }

    public void pay(String payInfo) {
        PayTask alipay = new PayTask(mActivity);
        // The returned string is wrapped in AliPayResult, and only its status field decides the
        // outcome.
        String result = alipay.pay(payInfo);

        AliPayResult aliPayResult = new AliPayResult(result);
        aliPayResult.getResult();
        String resultStatus = aliPayResult.getResultStatus();

        // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
        if (TextUtils.equals(resultStatus, "9000")) {
            MsgHelper.getInstance().sendMsg(203);
        } else {
            LogUtil.e("alipay", resultStatus);
        }
    }
}
