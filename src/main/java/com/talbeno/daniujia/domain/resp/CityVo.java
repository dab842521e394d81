/*
 * Lists the cities and areas under one province code, each as a code and name pair; its AreaItem
 * is separate from AreaVo.AreaItem though shaped alike.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

/**
 * 国家，省，市(自治区 直辖市)
 * ---------区
 *
 */
public class CityVo {
	public int provincecode;
	public List<CityItem> citys;
	public List<AreaItem> areas;
	
	public class CityItem{
		public int citycode;
		public String name;
	}
	public class AreaItem{
		public int areacode;
		public String name;
	}
}
