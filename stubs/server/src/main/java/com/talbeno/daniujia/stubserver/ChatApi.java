// Stands in for the app's backend: chat area (chat ids between two users, users' base infos, a consultant's products, a
// service's transcript from the recorded messages).
package com.talbeno.daniujia.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ChatApi {
	private final Store store;

	public ChatApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.post("/user/chat/generatebyusername", this::generateByUsername);
		r.post("/user/baseinfos/byusername", this::baseInfosByUsername);
		r.post("/user/baseinfos/byuserid", this::baseInfosByUserId);
		r.get("/user/serviceproducts/{uid}/{expertId}", this::serviceProducts);
		r.get("/user/messageconsult/detail/{uid}/{serviceId}/{page}", this::transcript);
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

	// M2 userid, usernames=[{"username": name}] -> baseinfos[username, id, imgurl, identity, name]
	private Resp baseInfosByUsername(Req req) {
		return baseInfos(req, "username", "username", "id", "imgurl", "identity", "name");
	}

	// M3 userid, usernames=[{"username": user id}] -> baseinfos[userid, identity]
	private Resp baseInfosByUserId(Req req) {
		return baseInfos(req, "id", "userid", "identity");
	}

	/** the users named in usernames (looked up by field; unknown ones left out), each with the keys asked for ("userid" = id) */
	private Resp baseInfos(Req req, String field, String... keys) {
		store.user(req);
		req.need("userid");
		JSONArray infos = new JSONArray();
		for (Object o : JSON.parseArray(req.need("usernames"))) {
			JSONObject user = store.find("users", field, ((JSONObject) o).get("username"));
			if (user == null)
				continue;
			JSONObject info = new JSONObject(true);
			for (String key : keys)
				info.put(key, user.get(key.equals("userid") ? "id" : key));
			infos.add(info);
		}
		return Resp.ok(new JSONObject().fluentPut("baseinfos", infos));
	}

	// M4 -> ServiceProductVo{serviceproducts[id, servicetype, status]} of the consultant
	private Resp serviceProducts(Req req) {
		store.user(req);
		int expertId = req.pathInt("expertId");
		if (store.find("users", "id", expertId) == null)
			throw new ApiError(404, "用户不存在");
		JSONArray products = new JSONArray();
		for (Object o : store.table("serviceproducts")) {
			JSONObject p = (JSONObject) o;
			if (p.getIntValue("userid") != expertId)
				continue;
			JSONObject product = new JSONObject(true);
			product.put("id", p.getIntValue("id"));
			product.put("servicetype", p.getIntValue("servicetype"));
			product.put("status", p.getIntValue("status"));
			products.add(product);
		}
		return Resp.ok(new JSONObject().fluentPut("serviceproducts", products));
	}

	// M7 -> GraphicConsultHistoryVo{messageinfos[id, sender_id, name, username, imgurl, content, sendtime]}: for the
	// buyer or the consultant, the messages of the order's chat from its creation to the consultant's end, oldest first
	private Resp transcript(Req req) {
		JSONObject user = store.user(req);
		JSONObject o = store.find("orders", "id", req.pathInt("serviceId"));
		if (o == null || (o.getIntValue("userid") != user.getIntValue("id") && o.getIntValue("expertid") != user.getIntValue("id")))
			throw new ApiError(404, "服务不存在");
		List<Object> rows = new ArrayList<Object>();
		for (Object row : store.table("messages")) {
			JSONObject m = (JSONObject) row;
			if (m.getIntValue("chatid") == o.getIntValue("chatid") && m.getLongValue("sendtime") >= o.getLongValue("createtime")
					&& (!o.containsKey("endtime") || m.getLongValue("sendtime") <= o.getLongValue("endtime")))
				rows.add(m);
		}
		rows.sort(Comparator.comparingLong((Object m) -> ((JSONObject) m).getLongValue("code")));
		List<Object> items = new ArrayList<Object>();
		for (Object row : rows) {
			JSONObject m = (JSONObject) row;
			JSONObject sender = store.find("users", "id", m.getIntValue("sender_id"));
			JSONObject item = new JSONObject(true);
			item.put("id", m.getIntValue("id"));
			item.put("sender_id", sender.getIntValue("id"));
			item.put("name", sender.getString("name"));
			item.put("username", sender.getString("username"));
			item.put("imgurl", sender.getString("imgurl"));
			item.put("content", m.getString("content"));
			item.put("sendtime", m.getLongValue("sendtime"));
			items.add(item);
		}
		return Resp.ok(UserCenterApi.page(items, "messageinfos", req.pathInt("page")));
	}
}
