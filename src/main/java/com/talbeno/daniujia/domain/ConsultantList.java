/*
 * One page of consultants parsed from JSON with fastjson, holding the page number, page size,
 * total count and the consultant entries.
 */
package com.talbeno.daniujia.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ConsultantList {

	@JSONField(name = "pagenum")
	public int pageNum;
	@JSONField(name = "perpagenum")
	public int perPageNum;
	@JSONField(name = "totalnum")
	public int totalnum;
	
	@JSONField(name="consultusers")
	public List<Consultant> consultants;
	
	public class Consultant{
		
		/**
		 * Without annotations, id and status bind by their own field names.
		 */
		public int id;
		public int status;
		@JSONField(name = "name")
		public String name;
		@JSONField(name = "profile")
		public String profile;
		@JSONField(name = "position")
		public String position;
		@JSONField(name = "company")
		public String company;
		@JSONField(name = "adimgurl")
		public String adImageUrl;
		@JSONField(name = "subcatname")
		public String subCatName;
		@JSONField(name = "catname")
		public String catName;
		@JSONField(name = "servicedesc")
		public String serviceDesp;

		@JSONField(name = "mobiletime")
		public int mobileTime;
		@JSONField(name = "servicecnt")
		public int serviceTimes;
		
	}
}
