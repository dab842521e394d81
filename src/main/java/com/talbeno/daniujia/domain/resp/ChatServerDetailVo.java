/*
 * Describes a consultant's open services for a chat, where servicelist may be null and every query
 * method treats null as no services. getServiceCount, canCommomChat and canEndServer all reduce to
 * whether the list is non-empty, while getVoiceServiceNum counts only entries whose servicetype is
 * 2 and canVoiceChat tests that count.
 */
package com.talbeno.daniujia.domain.resp;

import java.io.Serializable;
import java.util.List;

/**
 * 咨询师，咨询信息
 *
 */
public class ChatServerDetailVo implements Serializable{

	/**
	 * Changing this ID stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = -4585512362787814239L;
	public List<Service> servicelist;
	public int servidentity;
	public int msgservid;
	public int telservid;
	public float telservprice;
	
	public int getServiceCount(){
		return servicelist == null ? 0 : servicelist.size();
	}
	
	public boolean canCommomChat(){
		if(servicelist == null)
			return false;
		return servicelist.size() != 0;
	}
	
	public boolean canVoiceChat(){
		return getVoiceServiceNum() != 0;
	}
	
	/**
	 * With service types [1, 2, 2] this returns 2 and canVoiceChat is true; with [1] it returns 0.
	 */
	public int getVoiceServiceNum(){
		if(servicelist != null){
			int num = 0;
			for(Service service : servicelist){
				// 2 = 语音服务
				if(service.servicetype == 2)
					num++;
			}
			return num;
		}
		
		return 0;
	}
	
	public boolean canEndServer(){
		return servicelist != null && servicelist.size() != 0;
	}
	
	
	public class Service implements Serializable{
		private static final long serialVersionUID = -1530397387382893728L;
		public int id;
		public int servcnt;
		public String servcontent;
		public int servicetype;
		
		@Override
		public String toString() {
			return "Service [id=" + id + ",servcnt=" + servcnt +",sercontent="+servcontent+",servicetype=" + servicetype + "]";
		}
	}
}
