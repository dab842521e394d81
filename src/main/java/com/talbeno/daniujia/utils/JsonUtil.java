/*
 * Wraps fastjson: parses an object into a JsonResult, parses an array into a typed list, and
 * writes a list back as JSON text.
 */
package com.talbeno.daniujia.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * json 工具 (fastjson)
 */
public class JsonUtil {

	public static <T> JsonResult<T> getCorrectJsonResult(String json, Class<T> clazz) {
		return new JsonResult<T>(JSON.parseObject(json, clazz));
	}

	public static <T> List<T> json2List(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}

	public static String list2Json(List<?> list) {
		return JSON.toJSONString(list);
	}
}
