package com.talbeno.daniujia.domain.resp;

/**
 * 成为顾问时选择咨询类型
 *
 */
public class BeConsultantConsultTypeVo {
	public int userid;
	/**
	 * Each status takes 0 not opened, 1 opened, -1 closed, and each has a matching price field.
	 */
	public int msgservicestatus;	//文字咨询是否开通 0未开通，1开通，,-1关闭
	public float msgserviceprice;	//文字咨询价格
	public int telservicestatus;	//电话带单开通 0未开通，1开通，,-1关闭
	public float telserviceprice;	//电话咨询金额
	public int offlineservicestatus;//线下, 同上
	public float offlineserviceprice;//同上
}
