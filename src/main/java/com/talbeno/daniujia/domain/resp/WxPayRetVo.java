/*
 * Plain data holder with only public fields and no methods: order, price and service values,
 * details of the other party, and the string values (noncestr, partnerid, pkg, prepayid, sign,
 * timestamp) of a payment response.
 */
package com.talbeno.daniujia.domain.resp;

public class WxPayRetVo {

	public String appid;
	public int chatid;
	public int expert_id;
	public String expert_uname;
	public int msg_serv;
	public String noncestr;
	public int obj_id;
	public int obj_identity;
	public String obj_imgurl;
	public String obj_name;
	public String obj_username;
	public int order_id;
	public int order_price;
	public String out_trade_no;
	public String partnerid;
	public String pkg;
	public String prepayid;
	public int ser_type;
	public String sign;
	public int tel_serv;
	public int timestamp;
	
}
