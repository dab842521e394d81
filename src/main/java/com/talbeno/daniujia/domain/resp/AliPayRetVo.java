/*
 * Plain holder for the order, expert and chat-peer fields needed after an Alipay payment succeeds;
 * it has no behavior of its own.
 */
package com.talbeno.daniujia.domain.resp;

/**
 * 支付宝支付 成功后需要的解析字段
 *
 */
public class AliPayRetVo{
	public String out_trade_no;
	public String querystring;
	public int ser_type;
	public float order_price;
	public int order_id;
	public int expert_id;
	public int msg_serv;
	public int tel_serv;
	public String expert_uname;
	public int chatid;
	public int obj_id;
	public String obj_imgurl;
	public String obj_username;
	public String obj_name;
	public int obj_identity;	//1专家 0用户
}
