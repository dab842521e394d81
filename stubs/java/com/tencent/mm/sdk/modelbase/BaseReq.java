// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (request sent with IWXAPI.sendReq).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
