/*
 * Plain data holder for a consultant's editable basic profile: name, company, position, company
 * scale, industry, region fields, profile text and avatar URL.
 */
package com.talbeno.daniujia.domain.resp;

/**
 * 修改基本信息
 *
 */
public class BeConsultantBasicInfoVo {
	public int id;
	public String name;
	public String company;
	public String position;
	public int scale_id;
	public String scale_title;
	public String area;
	public String city;
	public String province;
	public int industry_id;
	public String industry_name;
	public String areaid;
	public String profile;
	public String imgurl;
}
