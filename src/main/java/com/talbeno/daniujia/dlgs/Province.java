/*
 * Holds a province's name and code plus its cities, a list created empty in the constructor for
 * callers to fill.
 */
package com.talbeno.daniujia.dlgs;

import java.util.ArrayList;
import java.util.List;

class Province {
	public String name;
	public String code;
	public List<City> citys;

	public Province(String name, String code) {
		this.name = name;
		this.code = code;
		this.citys = new ArrayList<City>();
	}

}
