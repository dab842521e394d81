// Stands in for the app's backend: matches method + path ("/user/identity/{uid}", "/files/{*key}") to a handler.
package com.talbeno.daniujia.stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Router implements HttpHandler {

	public interface Handler {
		Resp handle(Req req) throws Exception;
	}

	private static class Route {
		final String method;
		final String[] segments;
		final Handler handler;

		Route(String method, String pattern, Handler handler) {
			this.method = method;
			this.segments = split(pattern);
			this.handler = handler;
		}

		/** fills req.pathParams on a match */
		boolean matches(String[] parts, Map<String, String> params) {
			for (int i = 0; i < segments.length; i++) {
				String seg = segments[i];
				if (seg.startsWith("{*")) {// rest of the path
					if (i >= parts.length)
						return false;
					params.put(seg.substring(2, seg.length() - 1), String.join("/", List.of(parts).subList(i, parts.length)));
					return true;
				}
				if (i >= parts.length)
					return false;
				if (seg.startsWith("{"))
					params.put(seg.substring(1, seg.length() - 1), parts[i]);
				else if (!seg.equals(parts[i]))
					return false;
			}
			return segments.length == parts.length;
		}
	}

	private final List<Route> routes = new ArrayList<Route>();
	private final Object lock;

	/** handlers run one at a time, holding lock (the store) */
	public Router(Object lock) {
		this.lock = lock;
	}

	public void get(String pattern, Handler handler) {
		routes.add(new Route("GET", pattern, handler));
	}

	public void post(String pattern, Handler handler) {
		routes.add(new Route("POST", pattern, handler));
	}

	private static String[] split(String path) {
		String p = path.replaceAll("^/+|/+$", "");
		return p.isEmpty() ? new String[0] : p.split("/+");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Resp resp;
		try {
			Req req = new Req(exchange);
			resp = dispatch(req);
		} catch (ApiError e) {
			resp = Resp.json(e.status, Collections.singletonMap("errmsg", e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			resp = Resp.json(500, Collections.singletonMap("errmsg", "服务器错误"));
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + resp.status);
		for (Map.Entry<String, String> h : resp.headers.entrySet())
			putExact(exchange.getResponseHeaders(), h.getKey(), h.getValue());
		exchange.getResponseHeaders().set("Content-Type", resp.contentType);
		exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(resp.body);
		}
	}

	/**
	 * Headers.set would write "X-reqid" for "X-Reqid", but the Qiniu SDK matches "X-Reqid" exactly, so the name goes
	 * into Headers' map unchanged (the jar's manifest opens com.sun.net.httpserver for this).
	 */
	@SuppressWarnings("unchecked")
	private static void putExact(Headers headers, String name, String value) {
		try {
			Field map = Headers.class.getDeclaredField("map");
			map.setAccessible(true);
			((Map<String, List<String>>) map.get(headers)).put(name, List.of(value));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Resp dispatch(Req req) throws Exception {
		String[] parts = split(req.path);
		boolean pathKnown = false;
		for (Route route : routes) {
			req.pathParams.clear();
			if (!route.matches(parts, req.pathParams))
				continue;
			pathKnown = true;
			if (route.method.equals(req.method)) {
				synchronized (lock) {
					return route.handler.handle(req);
				}
			}
		}
		if (pathKnown)
			throw new ApiError(405, "不支持的请求方法");
		throw new ApiError(404, "接口不存在: " + req.path);
	}
}
