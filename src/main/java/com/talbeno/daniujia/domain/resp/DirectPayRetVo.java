/*
 * Holds the order, expert and chat-peer fields returned after paying through the Alipay web page.
 * It carries the same fields as AliPayRetVo except querystring, and toString prints every field on
 * one line.
 */
package com.talbeno.daniujia.domain.resp;

/**
 * 直接支付宝网页支付后的返回
 *
 */
public class DirectPayRetVo{
	public String out_trade_no;
	
	public int ser_type;	//1 图文，2语音，3面对面
	public float order_price;
	public int order_id;
	public int expert_id;
	
	public int msg_serv;	//文字咨询是否开通 0未开通，1开通，,-1关闭
	public int tel_serv;	//电话带单开通 0未开通，1开通，,-1关闭
	
	public String expert_uname;
	
	public int chatid;
	public int obj_id;
	public String obj_imgurl;
	public String obj_username;
	public String obj_name;
	public int obj_identity;
	
	/**
	 * A field added to the class appears in this output only if it is also appended here.
	 */
	@Override
	public String toString() {
		return "DirectPayRetVo [out_trade_no=" + out_trade_no + ", ser_type="
				+ ser_type + ", order_price=" + order_price + ", order_id="
				+ order_id + ", expert_id=" + expert_id + ", msg_serv="
				+ msg_serv + ", tel_serv=" + tel_serv + ", expert_uname="
				+ expert_uname + ", chatid=" + chatid + ", obj_id=" + obj_id
				+ ", obj_imgurl=" + obj_imgurl + ", obj_username="
				+ obj_username + ", obj_name=" + obj_name + ", obj_identity="
				+ obj_identity + "]";
	}
}
