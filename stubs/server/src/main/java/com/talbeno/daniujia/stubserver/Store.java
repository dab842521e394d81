// Stands in for the app's backend: the in-memory state, started from seed.json, plus login tokens.
package com.talbeno.daniujia.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Store {
	/** tables of the seed file: users, coupons, chats, categories ... */
	private final JSONObject db;
	/** token -> user id */
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	/** user name -> token of the login whose app holds the live MQTT connection (the app's client id is its user name) */
	private final Map<String, String> live = new HashMap<String, String>();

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

	/** number of users with a paid order of a consultant, the servicecnt (服务N人) of the consultant cards and pages */
	public int served(int expertId) {
		Set<Integer> buyers = new HashSet<Integer>();
		for (Object order : table("orders"))
			if (((JSONObject) order).getIntValue("expertid") == expertId && ((JSONObject) order).getIntValue("paystatus") == 1)
				buyers.add(((JSONObject) order).getIntValue("userid"));
		return buyers.size();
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

	/** the user's app connected to the broker, holding the user's latest login, or (on false) went */
	public void connected(String username, boolean on) {
		live.remove(username);
		JSONObject user = find("users", "username", username);
		for (Map.Entry<String, Integer> token : tokens.entrySet())
			if (on && user != null && token.getValue() == user.getIntValue("id"))
				live.put(username, token.getKey());
	}

	/** token of the login whose app is connected as the user, or null */
	public String liveLogin(String username) {
		return live.get(username);
	}

	/** user of the request's token header; 401 without a valid one */
	public JSONObject user(Req req) {
		Integer id = req.header("token") == null ? null : tokens.get(req.header("token"));
		if (id == null)
			throw new ApiError(401, "请先登录");
		return find("users", "id", id);
	}
}
