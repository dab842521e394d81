// Stands in for the app's backend: one HTTP answer (status, headers, body).
package com.talbeno.daniujia.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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

	/** one page (from 1) of the rows, under key, with totalnum, pagenum and perpagenum, as the app's paged Vo's read them */
	public static JSONObject page(List<?> rows, int page, int perPage, String key) {
		int from = Math.min(rows.size(), Math.max(0, (page - 1) * perPage));
		JSONObject ret = new JSONObject(true);
		ret.put("totalnum", rows.size());
		ret.put("pagenum", page);
		ret.put("perpagenum", perPage);
		ret.put(key, new JSONArray(new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + perPage)))));
		return ret;
	}

	public Resp header(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
