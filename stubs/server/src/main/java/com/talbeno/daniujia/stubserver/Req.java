// Stands in for the app's backend: one HTTP request as the handlers read it (path params, form, headers).
package com.talbeno.daniujia.stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class Req {
	public final String method;
	public final String path;
	public final byte[] body;
	private final HttpExchange exchange;
	final Map<String, String> pathParams = new HashMap<String, String>();
	private final Map<String, String> form = new HashMap<String, String>();

	Req(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getPath();
		body = exchange.getRequestBody().readAllBytes();
		parseForm(exchange.getRequestURI().getRawQuery());
		String type = header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parseForm(new String(body, StandardCharsets.UTF_8));
	}

	private void parseForm(String raw) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** path segment named {name} in the route */
	public String path(String name) {
		return pathParams.get(name);
	}

	public int pathInt(String name) {
		try {
			return Integer.parseInt(pathParams.get(name));
		} catch (NumberFormatException e) {
			throw new ApiError(400, "参数错误: " + name);
		}
	}

	/** form field (body or query), null when absent */
	public String form(String name) {
		return form.get(name);
	}

	/** form field that must be present and not empty */
	public String need(String name) {
		String value = form.get(name);
		if (value == null || value.isEmpty())
			throw new ApiError(400, "缺少参数: " + name);
		return value;
	}
}
