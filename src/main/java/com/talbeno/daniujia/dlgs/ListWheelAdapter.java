/*
 * Adapts a string list to the wheel view, with the item count, the item text and the longest text
 * length read straight from the list.
 */
package com.talbeno.daniujia.dlgs;

import com.talbeno.daniujia.ui.views.wheelview.WheelAdapter;

import java.util.List;

/**
 * Wheel items from a list of strings, for the picker dialogs.
 */
class ListWheelAdapter implements WheelAdapter {

	private List<String> mItems;

	ListWheelAdapter(List<String> items) {
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems.size();
	}

	@Override
	public String getItem(int index) {
		return mItems.get(index);
	}

	/**
	 * Length in characters of the longest entry, for example 4 for year strings such as "1990". An
	 * empty list gives 0.
	 */
	@Override
	public int getMaximumLength() {
		int max = 0;
		for (String item : mItems) {
			max = Math.max(max, item.length());
		}
		return max;
	}
}
