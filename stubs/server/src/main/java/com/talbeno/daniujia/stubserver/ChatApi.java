// Stands in for the app's backend: chat area (chat ids between two users).
package com.talbeno.daniujia.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ChatApi {
	private final Store store;

	public ChatApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.post("/user/chat/generatebyusername", this::generateByUsername);
	}

	/** the chat of two users, created on first use */
	JSONObject chatOf(JSONObject user, JSONObject other) {
		JSONArray chats = store.table("chats");
		for (int i = 0; i < chats.size(); i++) {
			JSONObject chat = chats.getJSONObject(i);
			int a = chat.getIntValue("userid"), b = chat.getIntValue("objectid");
			if ((a == user.getIntValue("id") && b == other.getIntValue("id"))
					|| (b == user.getIntValue("id") && a == other.getIntValue("id")))
				return chat;
		}
		JSONObject chat = new JSONObject(true);
		chat.put("id", store.nextId("chats"));
		chat.put("userid", user.getIntValue("id"));
		chat.put("objectid", other.getIntValue("id"));
		chat.put("createtime", System.currentTimeMillis() / 1000);
		chats.add(chat);
		return chat;
	}

	// M5 userid, username, object_username -> chat_id
	private Resp generateByUsername(Req req) {
		store.user(req);
		req.need("userid");
		JSONObject user = store.find("users", "username", req.need("username"));
		JSONObject other = store.find("users", "username", req.need("object_username"));
		if (user == null || other == null)
			throw new ApiError(404, "用户不存在");
		return Resp.ok(new JSONObject().fluentPut("chat_id", chatOf(user, other).getIntValue("id")));
	}
}
