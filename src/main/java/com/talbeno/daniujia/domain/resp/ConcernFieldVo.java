/*
 * Lists followed fields, each with category, subcategory name, subcategory code and id.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 获取订阅信息
 *
 */
public class ConcernFieldVo {
	public List<ConcernFieldItem> concernfields;

	public class ConcernFieldItem {
		public String catname;
		public String subcatname;
		public String subcatcode;
		public int id;
	}

}
