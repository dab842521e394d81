/*
 * Holds the order id, service type and price returned after a chat payment; getServeType maps
 * ser_type 1, 2 or 3 to a label resource through SysUtil.getString.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 聊天支付成功后，服务器返回
 *
 */
public class ChatOrderVo{

	
	public int order_id;
	public int ser_type;	//服务类型 1图文，2语音，3面对面
	public float order_price;
	
	public String getServeType(){
		String ret = null;
		switch (ser_type) {
		
		case 1:
			ret = SysUtil.getString(R.string.graphics_consult);
			break;
		case 2:
			ret = SysUtil.getString(R.string.network_chat);
			break;
		case 3:
			ret = SysUtil.getString(R.string.offline_consult);
			break;
		// Any other ser_type leaves ret null, so callers receive null and must handle it.
		default:
			break;
		}
		return ret;
	}
}
