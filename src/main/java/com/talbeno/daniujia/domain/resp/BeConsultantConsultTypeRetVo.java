package com.talbeno.daniujia.domain.resp;

/**
 * 开通咨询类型结果
 *
 */
public class BeConsultantConsultTypeRetVo {
	/**
	 * Ids of the services opened for text, phone and offline consulting.
	 */
	public int msgserviceid;		//文字
	public int telserviceid;		//电话
	public int offlineserviceid;	//线下
}
