/*
 * Response shape for the service being bought: price, account balance, a linked question and the
 * coupons the user can apply.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 购买服务时的服务信息
 */
public class ServeVo {

	public int servprod_id;
	public int servicetype;
	public String name;
	public String imgurl;
	public String company;
	public String position;
	public float price;			//单价
	public float balance;		//账户余额
	/**
	 * Read 0 as "no linked question". In that case quesdesc has nothing to describe.
	 */
	public int ques_id;			//关联的问题, 0 表示没有
	public String quesdesc;
	public List<GiftItem> gifts;	//可用优惠券

	public class GiftItem {
		public int id;
		public int deadtime;	//最后使用时间
		public float value;		//价格
	}
}
