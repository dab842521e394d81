/*
 * Lists subcategories with a per-item subscription flag; isSubscribed is true only for flag 1, so
 * -1 or any other value counts as not subscribed.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 获取订阅信息
 *
 */
public class ConsultSubscribVo {

	public List<SubscribDetail> subscribes;
	
	public class SubscribDetail{
		public String catname;
		public String subcatname;
		public String subcatcode;
		public int subscribe;	//订阅标识 -1未订阅 1订阅
		public int id;
		
		public boolean isSubscribed(){
			return subscribe == 1;
		}
	}
}
