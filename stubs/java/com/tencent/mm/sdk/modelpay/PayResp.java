// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayResp (the answer to a PayReq).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    /** ConstantsAPI.COMMAND_PAY_BY_WX */
    public static final int TYPE = 5;

    public String prepayId;

    @Override
    public int getType() {
        return TYPE;
    }
}
