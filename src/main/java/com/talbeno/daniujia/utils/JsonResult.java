/*
 * Wraps one parsed value, set at construction and read through getData.
 */
package com.talbeno.daniujia.utils;

/**
 * 解析结果
 */
public class JsonResult<T> {

	private T data;

	public JsonResult(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}
}
