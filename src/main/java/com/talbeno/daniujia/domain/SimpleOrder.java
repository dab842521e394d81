/*
 * Holds the current order's service type, price and order id.
 */
package com.talbeno.daniujia.domain;

public class SimpleOrder {
	public int curServType;
	public float curOrderPrice;
	public int curOrderId;
}
