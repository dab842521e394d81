package com.talbeno.daniujia.sort;

import com.talbeno.daniujia.domain.ChatDetail;

import java.util.Comparator;

public class MessageSort implements Comparator<Object> {

	@Override
	public int compare(Object lhs, Object rhs) {
		// Both arguments must be ChatDetail instances, or the cast throws ClassCastException.
		ChatDetail cd1 = (ChatDetail) lhs;ChatDetail cd2 = (ChatDetail) rhs;
		// Only the sign of the time difference is returned, as a gap beyond the int range would
		// wrap when cast to int.
		long t = cd1.getTime() - cd2.getTime();
		return t < 0 ? -1 : (t > 0 ? 1 : 0);
	}

}
