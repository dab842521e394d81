// Stands in for the app's backend: one HTTP answer (status, headers, body).
package com.talbeno.daniujia.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class Resp {
	public final int status;
	public final String contentType;
	public final byte[] body;
	public final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Resp(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	/** payload JSON at top level */
	public static Resp json(int status, Object payload) {
		return new Resp(status, "application/json; charset=utf-8",
				JSON.toJSONString(payload).getBytes(StandardCharsets.UTF_8));
	}

	public static Resp ok(Object payload) {
		return json(200, payload);
	}

	public Resp header(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
