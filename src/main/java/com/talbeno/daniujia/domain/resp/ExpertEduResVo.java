/*
 * Plain holder for one education record returned after an edit, with begin and end dates held as
 * ints and a school logo URL.
 */
package com.talbeno.daniujia.domain.resp;

/**
 * 修改retVo
 *
 */
public class ExpertEduResVo{
	public int id;
	public String name;
	public String schoolname;
	public int begindate;
	public int enddate;		
	public int degree;
	public String sepciality;	//所学专业
	public String logourl;		//学校图片地址
}
