// Stands in for the app's backend: my account area (expert centre, profile editing, favourites, fields I follow).
package com.talbeno.daniujia.stubserver;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class UserCenterApi {
	/** rows of a page in the paged lists */
	static final int PAGE_SIZE = 10;

	private final Store store;

	public UserCenterApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.get("/user/expertcenter/{uid}", this::expertCenter);
		r.get("/user/personalinfo/{uid}", req -> Resp.ok(profile(pathUser(req), false)));
		r.post("/user/personalinfo/update", req -> updateProfile(req, false));
		r.get("/user/expertcenter/baseinfo/{uid}", req -> Resp.ok(profile(pathUser(req), true)));
		r.post("/user/expertcenter/baseinfo/update", req -> updateProfile(req, true));
		r.get("/user/consultusers/favorite/{uid}/{page}", this::favoriteConsultants);
		r.get("/user/knowledges/favorite/{uid}/{page}", this::favoriteKnowledges);
		r.get("/user/concernfields/{uid}", this::concernFields);
		r.post("/user/addconcern", this::addConcern);
		r.post("/user/delconcern", this::delConcern);
	}

	/** the user named by {uid}, asked for with a valid token */
	JSONObject pathUser(Req req) {
		store.user(req);
		JSONObject user = store.find("users", "id", req.pathInt("uid"));
		if (user == null)
			throw new ApiError(404, "用户不存在");
		return user;
	}

	/** rows of the table whose field equals value */
	JSONArray rowsOf(String table, String field, int value) {
		JSONArray ret = new JSONArray();
		for (Object row : store.table(table))
			if (((JSONObject) row).getIntValue(field) == value)
				ret.add(row);
		return ret;
	}

	/** one page (from 1) of the rows, under key, with the paging fields */
	static JSONObject page(List<Object> rows, String key, int page) {
		return Resp.page(rows, page, PAGE_SIZE, key);
	}

	// U2 -> EUserCenterVo: the consultant's card, balance and counters
	private Resp expertCenter(Req req) {
		JSONObject user = pathUser(req);
		int id = user.getIntValue("id"), needDeal = 0, myOrder = 0;
		for (Object row : store.table("orders")) {
			JSONObject o = (JSONObject) row;
			boolean open = o.getIntValue("status") == 0 || o.getIntValue("status") == 1;
			if (open && o.getIntValue("expertid") == id && o.getIntValue("paystatus") == 1)
				needDeal++;
			if (open && o.getIntValue("userid") == id)
				myOrder++;
		}
		JSONObject ret = new JSONObject(true);
		ret.put("id", id);
		ret.put("name", user.getString("name"));
		ret.put("username", user.getString("username"));
		ret.put("imgurl", user.getString("imgurl"));
		ret.put("adimgurl", user.getString("adimgurl"));
		ret.put("company", user.getString("company"));
		ret.put("position", user.getString("position"));
		ret.put("province", user.getString("province"));
		ret.put("city", user.getString("city"));
		ret.put("area", user.getString("area"));
		ret.put("actbalance", user.getFloatValue("balance"));
		ret.put("myask", rowsOf("questions", "userid", id).size());
		ret.put("myquesnum", rowsOf("expertques", "userid", id).size());
		ret.put("needdealservcnt", needDeal);
		ret.put("myorder", myOrder);
		return Resp.ok(ret);
	}

	/** U3 UserBasicVo, or U5 ExpertBasicInfoVo with the address; birthday "yyyy-MM" (1990-01 until set) */
	private JSONObject profile(JSONObject user, boolean expert) {
		JSONObject industry = store.find("industries", "id", user.getIntValue("industry_id"));
		JSONObject scale = store.find("scales", "id", user.getIntValue("scale_id"));
		JSONObject ret = new JSONObject(true);
		ret.put("id", user.getIntValue("id"));
		ret.put("imgurl", user.getString("imgurl"));
		ret.put("name", user.getString("name"));
		ret.put("gender", user.getIntValue("gender"));
		ret.put("company", user.getString("company"));
		ret.put("position", user.getString("position"));
		ret.put("industry_id", user.getIntValue("industry_id"));
		ret.put("industry_name", industry == null ? "" : industry.getString("name"));
		ret.put("scale_id", user.getIntValue("scale_id"));
		ret.put("scale_title", scale == null ? "" : scale.getString("title"));
		String birthday = user.getString("birthday");
		ret.put("birthday", birthday == null || birthday.isEmpty() ? "1990-01" : birthday);
		if (expert) {
			ret.put("username", user.getString("username"));
			for (String f : new String[] { "province", "city", "area", "areaid" })
				ret.put(f, user.getString(f) == null ? "" : user.getString(f));
		}
		return ret;
	}

	// U4 / U6 userid, imgurl, industry_id, scale_id, name, company, position, birthday, gender (+ province, city, area)
	private Resp updateProfile(Req req, boolean expert) {
		JSONObject user = store.user(req);
		if (expert && user.getIntValue("identity") != 2)
			throw new ApiError(403, "您还不是专家");
		for (String f : new String[] { "imgurl", "name", "company", "position", "birthday" })
			if (req.form(f) != null)
				user.put(f, req.form(f));
		for (String f : new String[] { "industry_id", "scale_id", "gender" })
			if (req.form(f) != null)
				user.put(f, Integer.parseInt(req.form(f)));
		if (expert && req.form("province") != null) {
			user.put("province", req.form("province"));
			user.put("city", req.form("city"));
			user.put("area", req.form("area"));
		}
		return Resp.ok(new JSONObject());
	}

	// U9 -> FavorConsultantVo: the consultants the user keeps, with their first field
	private Resp favoriteConsultants(Req req) {
		JSONObject user = pathUser(req);
		JSONArray rows = new JSONArray();
		for (Object fav : rowsOf("consultantfavorites", "userid", user.getIntValue("id"))) {
			JSONObject c = store.find("users", "id", ((JSONObject) fav).getIntValue("consultant_id"));
			if (c == null)
				continue;
			JSONArray infos = rowsOf("consultinfos", "userid", c.getIntValue("id"));
			JSONObject info = infos.isEmpty() ? new JSONObject() : infos.getJSONObject(0);
			JSONObject item = new JSONObject(true);
			item.put("id", c.getIntValue("id"));
			item.put("name", c.getString("name"));
			item.put("catname", info.getString("catname"));
			item.put("subcatname", info.getString("subcatname"));
			item.put("servicedesc", info.getString("servicedesc"));
			item.put("adimgurl", c.getString("adimgurl"));
			item.put("servicecnt", store.served(c.getIntValue("id")));
			item.put("company", c.getString("company"));
			item.put("position", c.getString("position"));
			item.put("status", c.getIntValue("status"));
			item.put("mobiletime", c.getIntValue("mobiletime"));
			rows.add(item);
		}
		return Resp.ok(page(rows, "consultusers", req.pathInt("page")));
	}

	// U10 -> FavorKnowledgeVo: the knowledge points the user keeps, named by their subcategory
	private Resp favoriteKnowledges(Req req) {
		JSONObject user = pathUser(req);
		JSONArray rows = new JSONArray();
		for (Object fav : rowsOf("knowledgefavorites", "userid", user.getIntValue("id"))) {
			JSONObject k = store.find("knowledge", "id", ((JSONObject) fav).getIntValue("knowledge_id"));
			if (k == null)
				continue;
			JSONObject sub = store.find("subcategories", "subcatcode", k.getIntValue("subcatcode"));
			JSONObject cat = sub == null ? null : store.find("categories", "catcode", sub.getIntValue("catcode"));
			JSONObject item = new JSONObject(true);
			item.put("id", k.getIntValue("id"));
			item.put("subcatcode", k.getIntValue("subcatcode"));
			item.put("catname", cat == null ? "" : cat.getString("name"));
			item.put("subcatname", sub == null ? "" : sub.getString("name"));
			rows.add(item);
		}
		return Resp.ok(page(rows, "knowledges", req.pathInt("page")));
	}

	// U11 -> ConcernFieldVo
	private Resp concernFields(Req req) {
		JSONObject user = pathUser(req);
		return Resp.ok(new JSONObject().fluentPut("concernfields", rowsOf("concerns", "userid", user.getIntValue("id"))));
	}

	// U12 userid, subcatcode, catname, subcatname -> id of the new (or existing) concern
	private Resp addConcern(Req req) {
		JSONObject user = store.user(req);
		int subcatcode = Integer.parseInt(req.need("subcatcode"));
		if (store.find("subcategories", "subcatcode", subcatcode) == null)
			throw new ApiError(404, "领域不存在");
		for (Object row : rowsOf("concerns", "userid", user.getIntValue("id")))
			if (((JSONObject) row).getIntValue("subcatcode") == subcatcode)
				return Resp.ok(new JSONObject().fluentPut("id", ((JSONObject) row).getIntValue("id")));
		JSONObject concern = new JSONObject(true);
		concern.put("id", store.nextId("concerns"));
		concern.put("userid", user.getIntValue("id"));
		concern.put("subcatcode", subcatcode);
		concern.put("catname", req.form("catname"));
		concern.put("subcatname", req.form("subcatname"));
		store.table("concerns").add(concern);
		return Resp.ok(new JSONObject().fluentPut("id", concern.getIntValue("id")));
	}

	// U13 userid, id
	private Resp delConcern(Req req) {
		JSONObject user = store.user(req);
		JSONObject concern = store.find("concerns", "id", req.need("id"));
		if (concern == null || concern.getIntValue("userid") != user.getIntValue("id"))
			throw new ApiError(404, "关注的领域不存在");
		store.table("concerns").remove(concern);
		return Resp.ok(new JSONObject());
	}
}
