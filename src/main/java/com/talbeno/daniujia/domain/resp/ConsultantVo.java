/*
 * Holds one page of consultant list entries, with the paging counters kept as Strings rather than
 * ints. Each ConsultUserItem carries an expert's profile, live status and optional banners, and
 * getStatus maps the status code to a localized label through App.get(). An expert with several
 * services appears once per service, so the same id can repeat across entries.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.domain.BannerItem;

import java.util.List;

/**
 * 除去搜索外，所有获取人员列表的地方
 *
 */
public class ConsultantVo {
	public List<ConsultUserItem> consultusers;
	public String pagenum;
	public String perpagenum;
	public String totalnum;
	
	public class ConsultUserItem {
		public String servicedesc;	//专家擅长的
		public int id;	//ID 是专家的用户ID, 多个服务的时候会是多条数据，所以会有专家信息的重复
		public String adimgurl;	//头像相对路径
		public int status;			//专家实时在线状态： 0 离线 , 1 忙碌中 , 2 在线
		public String username;		//专家名
		public String name;			//专家昵称
		public String company;		//专家公司
		public String position;		//专家的专家职称
		public int servicecnt;		//该专家服务的用户数
		public int mobiletime;
		public String profile;
		public String catname;
		public String subcatname;
		/**
		 * Starts at 0 from the field initializer; banners may stay null.
		 */
		public int hasBanners = 0;
		public List<BannerItem.Banners>banners;
		
		public String getStatus(){
			String ret = null;
			switch (status) {
			case 0:
				ret = App.get().getString(R.string.offline);
				break;
			case 1:
				ret = App.get().getString(R.string.serving);
				break;
			case 2:
				ret = App.get().getString(R.string.online);
				break;
			// Unknown status codes fall back to the offline label rather than null, unlike the
			// service-type mappers elsewhere, which return null.
			default:
				ret = App.get().getString(R.string.offline);
				break;
			}
			return ret;
		}

		@Override
		public String toString() {
			return "ConsultUserItem [id=" + id + ", adimgurl=" + adimgurl
					+ ", status=" + status + ", username=" + username
					+ ", name=" + name + ", company=" + company
					+ ", position=" + position + ", servicecnt=" + servicecnt
					+ ", mobiletime=" + mobiletime + ", profile=" + profile
					+ ", catname=" + catname + ", subcatname=" + subcatname
					+ ", servicedesc=" + servicedesc + ", hasBanners="
					+ hasBanners + ", banners=" + banners + "]";
		}
		
		
	}
}
