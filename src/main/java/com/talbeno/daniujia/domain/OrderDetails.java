package com.talbeno.daniujia.domain;

/**
 * Order detail as returned by the server.
 */
public class OrderDetails {
	public float totalprice;
	// 评语
	public String assessment;
	public int servicetime;
	// （0语音，1文字，2问答），
	public int servicetype; 
	// 积分，评分
	public int score; 
	public String servcontent;
	
	public String imgurl;
	// 行业名称
	public String industry_name;
	
	
	//　订单号
	public String orderno;
	// 价格
	public float price;  
	public int id;
	public int paystatus;
	public int assesstime;
	// 实际服务的数量
	public int servcnt; 
	
	public String scale_title;
	public String askerimgurl;
	public String askername;
	// 下单的名称
	public String username; 
	/**
	 * Stored as an int, so it is not a millisecond timestamp.
	 */
	public int createtime;
	/** 订单的状态
	* 0表示还没有付款，
	*1支付现金，
	*2申请积分, 
	*3资源审核中，
	*4已支付资源，
	*5还剩多少次积分，
	*6积分被拒绝，
	*7没有积分
	* 0:未审核,1:同意,2.拒绝,3.完成(待给积分),4.已分配积分,5.资源不足
 */
	public int status;
}
