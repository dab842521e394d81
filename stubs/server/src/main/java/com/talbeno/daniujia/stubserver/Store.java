// Stands in for the app's backend: the in-memory state, started from seed.json, plus login tokens.
package com.talbeno.daniujia.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Store {
	/** tables of the seed file: users, coupons, chats, categories ... */
	private final JSONObject db;
	/** token -> user id */
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();

	private Store(JSONObject db) {
		this.db = db;
	}

	/** the seed data, with {files} standing for the file store's address */
	public static Store load(String files) throws IOException {
		try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
			String seed = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{files}", files);
			return new Store(JSON.parseObject(seed));
		}
	}

	public JSONArray table(String name) {
		JSONArray rows = db.getJSONArray(name);
		if (rows == null) {
			rows = new JSONArray();
			db.put(name, rows);
		}
		return rows;
	}

	/** first row whose field equals value (compared as text), or null */
	public JSONObject find(String table, String field, Object value) {
		for (int i = 0; i < table(table).size(); i++) {
			JSONObject row = table(table).getJSONObject(i);
			if (row.get(field) != null && String.valueOf(row.get(field)).equals(String.valueOf(value)))
				return row;
		}
		return null;
	}

	/** number of paid orders of a consultant, the servicecnt of the consultant cards */
	public int paidOrders(int expertId) {
		int served = 0;
		for (Object order : table("orders"))
			if (((JSONObject) order).getIntValue("expertid") == expertId && ((JSONObject) order).getIntValue("paystatus") == 1)
				served++;
		return served;
	}

	public int nextId(String table) {
		int max = 0;
		for (int i = 0; i < table(table).size(); i++)
			max = Math.max(max, table(table).getJSONObject(i).getIntValue("id"));
		return max + 1;
	}

	/** new token for the user; the user's older token stops working */
	public String login(int userId) {
		tokens.values().removeIf(id -> id == userId);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userId);
		return token;
	}

	public void logout(String token) {
		tokens.remove(token);
	}

	/** user of the request's token header; 401 without a valid one */
	public JSONObject user(Req req) {
		Integer id = req.header("token") == null ? null : tokens.get(req.header("token"));
		if (id == null)
			throw new ApiError(401, "请先登录");
		return find("users", "id", id);
	}
}
