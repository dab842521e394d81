/*
 * Holds a consultant's full detail page: profile, status, consulting fields, sample Q&A, career
 * and education history, and priced service products. getServicePrice and getServiceId look up the
 * first product matching a service type and return a display price or a product id, falling back
 * to "服务暂停" or 0 when nothing usable is found.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class ConsultantDetailVo {

	
	public int mobiletime;
	public int favorited;
	public String profile;
	public int status;
	public String city;
	public String province;
	public String position;
	public String company;
	public int servicecnt;
	public List<ConsultInfoItem>consultinfo;
	public List<ExpertQuestionItem>expertques;
	public String area;
	public String adimgurl;
	public int hasques;
	public String imgurl;
	public int id;
	public String name;
	public List<CareerInfoItem>careerinfo;
	public List<EduInfoItem>educationinfo;
	public List<ServiceProductInfoItem>serviceproducts;
	
	/**
	 * A null list, an empty list, no matching type and a matching price of 0 all yield "服务暂停".
	 */
	public String getServicePrice(int servicetype){
		float ret = 0;
		if(serviceproducts == null)
			return "服务暂停";
		else if(serviceproducts.size() == 0)
			return "服务暂停";
		else{
			// Only the first product of the requested type counts; later entries with the same
			// type are ignored.
			for(ServiceProductInfoItem data : serviceproducts){
				if(data.servicetype == servicetype){
					ret = data.price;
					break;
				}
			}
			if(ret == 0)
				return "服务暂停";
			
			StringBuffer sb = new StringBuffer();
			sb.append(ret);
			// Type 2 at price 1.5 gives "1.5元/分钟"; a type other than 1 to 3 with a price gives the
			// bare number, such as "20.0".
			if(servicetype == 1)
				sb.append("元/次");
			else if(servicetype == 2)
				sb.append("元/分钟");
			else if(servicetype == 3)
				sb.append("元/小时");

			return sb.toString();
		}
	}
	
	/**
	 * Returns 0 when the list is null, empty or has no product of that type, so 0 doubles as the
	 * not-found value.
	 */
	public int getServiceId(int servicetype){
		int ret = 0;
		if(serviceproducts == null)
			return ret;
		else if(serviceproducts.size() == 0)
			return ret;
		else{
			for(ServiceProductInfoItem data : serviceproducts){
				if(data.servicetype == servicetype){
					ret = data.servprod_id;
					break;
				}
			}
		}
		
		return ret;
	}

	public class ServiceProductInfoItem{
		public int servicetype;		//1 图文 2 语音 3 面对面
		public float price;
		public int servprod_id;
		
		/**
		 * Same mapping as ChatOrderVo.getServeType; types other than 1 to 3 return null.
		 */
		public String getServeType(){
			String ret = null;
			switch (servicetype) {
			
			case 1:
				ret = SysUtil.getString(R.string.graphics_consult);
				break;
			case 2:
				ret = SysUtil.getString(R.string.network_chat);
				break;
			case 3:
				ret = SysUtil.getString(R.string.offline_consult);
				break;
			default:
				break;
			}
			return ret;
		}
		
		/**
		 * A price of 0 shows as "服务暂停", the same rule getServicePrice applies.
		 */
		public String getPrice(){
			return price == 0 ? "服务暂停" : String.valueOf(price);
		}
	}
	
	public class CareerInfoItem{
		public long entrytime;
		public String city;
		public long turnovertime;
		public String companyname;
		public String position;
		public String logourl;
		public String name;
		public int current;
	}
	
	public class EduInfoItem{
		public int degree;
		public String logourl;
		public String speciality;
		public String name;
		public String schoolname;
		public int endtime;
		public int begintime;
		
		/**
		 * 1 本科 2 硕士 3 博士 其他
		 * @return
		 */
		public String getDegree(){
			String ret = null;
			switch (degree) {
			case 1:
				ret = SysUtil.getString(R.string.bachelor);	
				break;
			case 2:
				ret = SysUtil.getString(R.string.master);	
				break;
			case 3:
				ret = SysUtil.getString(R.string.phd);	
				break;
			case 4:
				ret = SysUtil.getString(R.string.other);
				break;
			// Code 4 and every unknown code resolve to the same "other" label.
			default:
				ret = SysUtil.getString(R.string.other);
				break;
			}
			return ret;
		}
	}
	
	public class ExpertQuestionItem{
		public String answerdesc;
		public String quesdesc;
		public int id;
	}
	
	public class ConsultInfoItem{
		public String servicedesc;
		public String catname;
		public String subcatname;
	}
}
