/*
 * Holds chat peer details, a question, and the current order's type, price, id and expert id.
 */
package com.talbeno.daniujia.domain;

public class PayResult {
	public String head;
	public String name;
	public String username; // 送给对方的id
	public int identity;
	public int chatId; // 群聊编号

	public String question;
	public int curServType;
	public float curOrderPrice;
	public int curOrderId;
	public int curExpertId;
}
