package com.talbeno.daniujia.sort;

import com.talbeno.daniujia.domain.ChatDetail;

import java.util.Comparator;

public class MessageSort implements Comparator<Object> {

	@Override
	public int compare(Object lhs, Object rhs) {
		// Both arguments must be ChatDetail instances, or the cast throws ClassCastException.
		ChatDetail cd1 = (ChatDetail) lhs;ChatDetail cd2 = (ChatDetail) rhs;
		// The time difference is cast to int, so gaps beyond the int range wrap and can flip the
		// sign of the result.
		long t = cd1.getTime() - cd2.getTime();
		return (int) t;
	}

}
