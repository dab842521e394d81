/*
 * Pairs a user id with the consulting fields that user filled in, each item giving category,
 * subcategory, subcategory code and a service description.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 成为顾问时，一页填了什么字段
 *
 */
public class BeConsultantFieldVo {
	public int userid;
	public List<ConsultantFieldItem> consultinfos;
	
	public class ConsultantFieldItem {
		public String catname;
		public String subcatname;
		public String subcatcode;
		public String servicedesc;
		public int id;
	}
}
