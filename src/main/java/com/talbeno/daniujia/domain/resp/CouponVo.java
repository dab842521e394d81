package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 优惠券
 *
 */
public class CouponVo {

	public int totalnum;
	public int pagenum;
	public int perpagenum;
	public List<GiftItem>gifts; 
	public class GiftItem{
		public int createtime; 	//创建时间
		public String title;	//描述
		public int usetime;		//使用时间
		public int deadtime;	//最后使用时间
		public int value;		//价格
		/**
		 * Only 0 unused and 1 used are defined.
		 */
		public int status;		//状态  0 未使用 1 已使用
		public int gtype;		//type of gifts
	}
}
