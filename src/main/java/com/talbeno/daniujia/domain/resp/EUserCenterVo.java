/*
 * Plain holder for an expert's home-page summary: counts of questions, pending consultations and
 * bookings, the balance, identity, employer and region fields.
 */
package com.talbeno.daniujia.domain.resp;

/**
 * 专家个人信息首页
 *
 */
public class EUserCenterVo {

	public int id;
	public int myask;		//我的提问
	public int needdealservcnt;	//待处理咨询
	public float actbalance;	//我的U币
	public String name;
	public String username;
	public String imgurl;		//返回存储在服务器上的头像名称, 相对位置
	public int myorder;		//预约面对面
	public String company;
	public String position;
	public String adimgurl;
	public int myquesnum;		//我的付费提问数
	
	public String province;
	public String city;
	public String area;
}
