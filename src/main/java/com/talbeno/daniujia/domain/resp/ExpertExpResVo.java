/*
 * Plain holder for one returned work-experience record, with its entry and leaving dates held as
 * strings.
 */
package com.talbeno.daniujia.domain.resp;

/**
 * 工作经历返回
 * 
 *
 */
public class ExpertExpResVo{
	public int id;
	public String city;
	public String position;
	public String companyname;
	public String entrydate;
	public String turnoverdate;		//-1 表示至今
	public String logourl;
	public int current;
}
