/*
 * Holds an expert's basic profile, including region, company scale, industry and gender; getGender
 * turns the gender code into a label resource through SysUtil.getString.
 */
package com.talbeno.daniujia.domain.resp;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.utils.SysUtil;

public class ExpertBasicInfoVo {

	public String city;
	public String position;
	public String areaid;		//行政区域地址id
	public String name;			//姓名/昵称
	public int scale_id;		//公司规模ID
	public String scale_title;	//公司规模 如1000-9999人
	public String imgurl;		//头像
	public int gender;			//1 男 2 女 0 未填写
	public String company;
	public int industry_id;		//行业
	public int id;
	public String birthday;
	public String industry_name;
	public String area;		//地区
	public String province;	//省
	public String username;		//用户名
	
	public String getGender(){
		String ret = null;
		switch (gender) {
		case 0:
			ret = SysUtil.getString(R.string.not_filled);
			break;
		case 1:
			ret = SysUtil.getString(R.string.male);
			break;
		case 2:
			ret = SysUtil.getString(R.string.female);
			break;
		// Codes outside 0 to 2 get the same "not filled" label as 0.
		default:
			ret = SysUtil.getString(R.string.not_filled);
			break;
		}
		return ret;
	}
}
