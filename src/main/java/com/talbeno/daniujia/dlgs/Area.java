/*
 * Holds the name and code of one area, the entries kept in a City's list.
 */
package com.talbeno.daniujia.dlgs;

class Area {
	public String name;
	public String code;

	public Area(String name, String code) {
		this.name = name;
		this.code = code;
	}

}
