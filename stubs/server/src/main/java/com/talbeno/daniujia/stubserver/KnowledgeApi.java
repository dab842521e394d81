// Stands in for the app's backend: the knowledge base (knowledge points, their questions, helpful and favourite marks, search).
package com.talbeno.daniujia.stubserver;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class KnowledgeApi {
	/** how many hot search keys K8 lists */
	private static final int HOT_KEYS = 8;

	private final Store store;

	public KnowledgeApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.get("/knowledgedetailnew/{subcatcode}", this::detail);
		r.get("/knowledgedetailnew/{subcatcode}/{uid}", this::detail);
		r.get("/user/knowledgeaccessment/{uid}/{kid}", this::accessment);
		r.post("/user/knowledge/favorite/add", req -> mark(req, "knowledgefavorites", true));
		r.post("/user/knowledge/favorite/del", req -> mark(req, "knowledgefavorites", false));
		r.post("/user/addknowledgehelp", req -> mark(req, "knowledgehelps", true));
		r.post("/user/cancelknowledgehelp", req -> mark(req, "knowledgehelps", false));
		r.get("/kquesdetail/{kqid}", this::question);
		r.get("/knowledgeinfo/gethotsearchkeys", this::hotKeys);
		r.get("/searchknowledgeinfo/{*text}", this::search);
	}

	private JSONObject knowledge(String field, Object value) {
		JSONObject k = store.find("knowledge", field, value);
		if (k == null)
			throw new ApiError(404, "知识点不存在");
		return k;
	}

	/** the user's mark (favourite or helpful) on the knowledge point: 1 or 0 */
	private int marked(String table, int userId, int knowledgeId) {
		for (Object row : store.table(table))
			if (((JSONObject) row).getIntValue("userid") == userId
					&& ((JSONObject) row).getIntValue("knowledge_id") == knowledgeId)
				return 1;
		return 0;
	}

	// K1 -> KBDetailVo: the knowledge point of the subcategory, its questions, the consultants of the field;
	// with {uid}, that user's favourite and helpful marks
	private Resp detail(Req req) {
		JSONObject k = knowledge("subcatcode", req.pathInt("subcatcode"));
		JSONObject sub = store.find("subcategories", "subcatcode", k.getIntValue("subcatcode"));
		JSONObject cat = store.find("categories", "catcode", sub.getIntValue("catcode"));
		int uid = req.path("uid") == null ? 0 : req.pathInt("uid");
		JSONObject ret = new JSONObject(true);
		ret.put("id", k.getIntValue("id"));
		ret.put("subcatcode", String.valueOf(k.getIntValue("subcatcode")));
		ret.put("catname", cat.getString("name"));
		ret.put("subcatname", sub.getString("name"));
		ret.put("definition", k.getString("definition"));
		ret.put("coreelement", k.getString("coreelement"));
		ret.put("operation", k.getString("operation"));
		ret.put("favorited", marked("knowledgefavorites", uid, k.getIntValue("id")));
		ret.put("ishelp", marked("knowledgehelps", uid, k.getIntValue("id")));
		JSONArray experts = new JSONArray();
		for (Object row : store.table("consultinfos")) {
			if (((JSONObject) row).getIntValue("subcatcode") != k.getIntValue("subcatcode"))
				continue;
			JSONObject user = store.find("users", "id", ((JSONObject) row).getIntValue("userid"));
			if (user.getIntValue("identity") != 2)
				continue;
			JSONObject e = new JSONObject(true);
			e.put("id", user.getIntValue("id"));
			e.put("name", user.getString("name"));
			e.put("position", user.getString("position"));
			e.put("company", user.getString("company"));
			e.put("adimgurl", user.getString("adimgurl"));
			e.put("servicecnt", store.served(user.getIntValue("id")));
			e.put("mobiletime", user.getIntValue("mobiletime"));
			experts.add(e);
		}
		ret.put("experts", experts);
		JSONArray questions = new JSONArray();
		for (Object row : store.table("kquestions")) {
			JSONObject q = (JSONObject) row;
			if (q.getIntValue("knowledge_id") == k.getIntValue("id"))
				questions.add(new JSONObject(true).fluentPut("id", q.getIntValue("id"))
						.fluentPut("quesdesc", q.getString("quesdesc")).fluentPut("asker", q.getString("asker"))
						.fluentPut("source", q.getString("source")));
		}
		ret.put("questions", questions);
		return Resp.ok(ret);
	}

	// K2 -> KnowledgeCommentVo: the user's helpful mark on the knowledge point
	private Resp accessment(Req req) {
		store.user(req);
		JSONObject k = knowledge("id", req.pathInt("kid"));
		JSONObject ret = new JSONObject(true);
		ret.put("knowledge_id", k.getIntValue("id"));
		ret.put("helpaccessment", marked("knowledgehelps", req.pathInt("uid"), k.getIntValue("id")));
		return Resp.ok(ret);
	}

	// K3/K4 favourite, K5/K6 helpful: userid, knowledge_id -> {}
	private Resp mark(Req req, String table, boolean on) {
		store.user(req);
		int uid = Integer.parseInt(req.need("userid"));
		int kid = knowledge("id", req.need("knowledge_id")).getIntValue("id");
		JSONArray rows = store.table(table);
		rows.removeIf(row -> ((JSONObject) row).getIntValue("userid") == uid
				&& ((JSONObject) row).getIntValue("knowledge_id") == kid);
		if (on)
			rows.add(new JSONObject(true).fluentPut("userid", uid).fluentPut("knowledge_id", kid)
					.fluentPut("createtime", System.currentTimeMillis() / 1000));
		return Resp.ok(new JSONObject());
	}

	// K7 -> QuestionQAVo
	private Resp question(Req req) {
		JSONObject q = store.find("kquestions", "id", req.pathInt("kqid"));
		if (q == null)
			throw new ApiError(404, "问题不存在");
		JSONObject ret = new JSONObject(true);
		for (String key : new String[] { "id", "quesdesc", "asker", "linkurl", "expertname", "answerdesc", "source" })
			ret.put(key, q.get(key));
		return Resp.ok(ret);
	}

	// K8 -> KeywordsVo: the most searched keys
	private Resp hotKeys(Req req) {
		List<JSONObject> keys = new ArrayList<JSONObject>();
		for (Object row : store.table("searchkeys"))
			keys.add((JSONObject) row);
		keys.sort((a, b) -> b.getIntValue("searchcnt") - a.getIntValue("searchcnt"));
		JSONArray list = new JSONArray();
		for (JSONObject key : keys.subList(0, Math.min(HOT_KEYS, keys.size())))
			list.add(new JSONObject().fluentPut("name", key.getString("name")));
		return Resp.ok(new JSONObject().fluentPut("searchkeylist", list));
	}

	// K9 -> KBSearchResultVo: knowledge points and questions whose text holds the search text; the search is counted
	private Resp search(Req req) {
		String text = req.path("text");
		JSONObject key = store.find("searchkeys", "name", text);
		if (key == null) {
			key = new JSONObject(true).fluentPut("id", store.nextId("searchkeys")).fluentPut("name", text);
			store.table("searchkeys").add(key);
		}
		key.put("searchcnt", key.getIntValue("searchcnt") + 1);

		JSONArray knowledges = new JSONArray();
		for (Object row : store.table("knowledge")) {
			JSONObject k = (JSONObject) row;
			JSONObject sub = store.find("subcategories", "subcatcode", k.getIntValue("subcatcode"));
			JSONObject cat = store.find("categories", "catcode", sub.getIntValue("catcode"));
			if (holds(text, cat.getString("name"), sub.getString("name"), k.getString("definition"),
					k.getString("coreelement"), k.getString("operation")))
				knowledges.add(new JSONObject(true).fluentPut("id", k.getIntValue("id"))
						.fluentPut("subcatcode", k.getIntValue("subcatcode")).fluentPut("subcatname", sub.getString("name")));
		}
		JSONArray questions = new JSONArray();
		for (Object row : store.table("kquestions")) {
			JSONObject q = (JSONObject) row;
			if (holds(text, q.getString("quesdesc"), q.getString("answerdesc")))
				questions.add(new JSONObject(true).fluentPut("id", q.getIntValue("id")).fluentPut("quesdesc", q.getString("quesdesc")));
		}
		JSONObject ret = new JSONObject(true);
		ret.put("knowledgelist", knowledges);
		ret.put("kquestionlist", questions);
		return Resp.ok(ret);
	}

	private static boolean holds(String text, String... fields) {
		for (String field : fields)
			if (field != null && field.toLowerCase().contains(text.toLowerCase()))
				return true;
		return false;
	}
}
