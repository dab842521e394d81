/*
 * Lists the areas under one city code, each AreaItem being a code and name pair.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 地区
 *
 */
public class AreaVo {
	public List<AreaItem> areas;
	public int citycode;
	
	public class AreaItem{
		public int areacode;
		public String name;
	}
}
