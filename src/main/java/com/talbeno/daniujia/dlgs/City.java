/*
 * Holds a city's name and code plus its areas, a list created empty in the constructor for callers
 * to fill.
 */
package com.talbeno.daniujia.dlgs;

import java.util.ArrayList;
import java.util.List;

class City {
	public String name;
	public String code;
	public List<Area> areas;

	public City(String name, String code) {
		this.name = name;
		this.code = code;
		this.areas = new ArrayList<Area>();
	}

}
