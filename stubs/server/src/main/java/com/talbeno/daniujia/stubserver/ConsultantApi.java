// Stands in for the app's backend: consultants area (banners, consultant list and search, a consultant's home page, favourites, paid Q&A list, service reviews).
package com.talbeno.daniujia.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ConsultantApi {
	/** rows per page of every paged list here */
	static final int PER_PAGE = 5;

	private final Store store;

	public ConsultantApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.get("/operation/activities", this::banners);
		r.get("/consultusers/{page}", req -> Resp.ok(consultUsers(req, row -> true)));
		r.get("/consultusers/search/{text}/{page}", this::search);
		r.get("/consultuser/home/{cid}", this::home);
		r.get("/consultuser/home/{cid}/{uid}", this::home);
		r.post("/user/consultuser/favorite/add", req -> favorite(req, true));
		r.post("/user/consultuser/favorite/del", req -> favorite(req, false));
		r.get("/payquestions/consultuser/{cid}/{uid}/{page}", this::payQuestions);
		r.get("/assessments/serviceproduct/expert/{prodId}/{page}", this::assessments);
	}

	/** rows of a table whose field equals value (compared as text) */
	List<JSONObject> rowsOf(String table, String field, Object value) {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (int i = 0; i < store.table(table).size(); i++) {
			JSONObject row = store.table(table).getJSONObject(i);
			if (String.valueOf(row.get(field)).equals(String.valueOf(value)))
				ret.add(row);
		}
		return ret;
	}

	/** the rows of one page (pages start at 1) */
	static <T> List<T> page(List<T> rows, int page) {
		int from = Math.max(0, (page - 1) * PER_PAGE);
		return from >= rows.size() ? new ArrayList<T>() : rows.subList(from, Math.min(rows.size(), from + PER_PAGE));
	}

	/** the consultant user with that id, or 404 */
	private JSONObject consultant(int id) {
		JSONObject user = store.find("users", "id", id);
		if (user == null || user.getIntValue("identity") != 2)
			throw new ApiError(404, "顾问不存在");
		return user;
	}

	// C1 -> BannerItem
	private Resp banners(Req req) {
		JSONArray images = new JSONArray();
		for (Object o : store.table("banners")) {
			JSONObject banner = (JSONObject) o;
			images.add(new JSONObject(true).fluentPut("activityid", banner.getString("id"))
					.fluentPut("imgurl", banner.getString("imgurl")).fluentPut("linkurl", banner.getString("linkurl"))
					.fluentPut("title", banner.getString("title")));
		}
		return Resp.ok(new JSONObject().fluentPut("activityimages", images));
	}

	/**
	 * C2, C3 -> ConsultantVo: one row per consult field of each consultant (so a consultant can come more than once),
	 * those the filter keeps, one page of them; the paging values are text
	 */
	private JSONObject consultUsers(Req req, Predicate<JSONObject> keep) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Object o : store.table("consultinfos")) {
			JSONObject info = (JSONObject) o;
			JSONObject user = store.find("users", "id", info.getIntValue("userid"));
			if (user == null || user.getIntValue("identity") != 2)
				continue;
			JSONObject row = new JSONObject(true);
			row.put("id", user.getIntValue("id"));
			for (String field : new String[] { "username", "name", "adimgurl", "company", "position", "profile" })
				row.put(field, user.getString(field));
			row.put("status", user.getIntValue("status"));
			row.put("servicecnt", store.served(user.getIntValue("id")));
			row.put("mobiletime", user.getIntValue("mobiletime"));
			row.put("catname", info.getString("catname"));
			row.put("subcatname", info.getString("subcatname"));
			row.put("servicedesc", info.getString("servicedesc"));
			if (keep.test(row))
				rows.add(row);
		}
		rows.sort(Comparator.comparingInt((JSONObject row) -> row.getIntValue("id")));
		JSONObject ret = new JSONObject(true);
		ret.put("totalnum", String.valueOf(rows.size()));
		ret.put("pagenum", String.valueOf(req.pathInt("page")));
		ret.put("perpagenum", String.valueOf(PER_PAGE));
		ret.put("consultusers", page(rows, req.pathInt("page")));
		return ret;
	}

	// C3: rows whose name, company, position, profile or field holds the text
	private Resp search(Req req) {
		String text = req.path("text");
		return Resp.ok(consultUsers(req, row -> {
			for (String field : new String[] { "username", "name", "company", "position", "profile", "catname",
					"subcatname", "servicedesc" })
				if (row.getString(field) != null && row.getString(field).contains(text))
					return true;
			return false;
		}));
	}

	/** the table's rows of the user, only the fields named */
	private JSONArray fieldsOf(String table, int userId, String... fields) {
		JSONArray ret = new JSONArray();
		for (JSONObject row : rowsOf(table, "userid", userId)) {
			JSONObject item = new JSONObject(true);
			for (String field : fields)
				item.put(field, row.get(field));
			ret.add(item);
		}
		return ret;
	}

	// C4 -> ConsultantDetailVo; favorited is the viewer's (uid only when logged in)
	private Resp home(Req req) {
		JSONObject user = consultant(req.pathInt("cid"));
		int id = user.getIntValue("id");
		JSONObject ret = new JSONObject(true);
		ret.put("id", id);
		for (String field : new String[] { "name", "imgurl", "adimgurl", "profile", "province", "city", "area",
				"position", "company" })
			ret.put(field, user.getString(field));
		ret.put("status", user.getIntValue("status"));
		ret.put("servicecnt", store.served(id));
		ret.put("mobiletime", user.getIntValue("mobiletime"));
		ret.put("favorited", req.path("uid") != null && isFavorite(req.pathInt("uid"), id) ? 1 : 0);
		ret.put("hasques", rowsOf("payquestions", "userid", id).stream().anyMatch(q -> q.getIntValue("status") == 1) ? 1 : 0);
		ret.put("consultinfo", fieldsOf("consultinfos", id, "catname", "subcatname", "servicedesc"));
		ret.put("careerinfo", fieldsOf("careers", id, "companyname", "position", "city", "entrytime", "turnovertime",
				"current", "logourl"));
		ret.put("educationinfo", fieldsOf("educations", id, "schoolname", "speciality", "degree", "begintime", "endtime",
				"logourl"));
		ret.put("expertques", fieldsOf("expertques", id, "id", "quesdesc", "answerdesc"));
		JSONArray products = new JSONArray();
		for (JSONObject product : rowsOf("serviceproducts", "userid", id))
			if (product.getIntValue("status") == 1)
				products.add(new JSONObject(true).fluentPut("servicetype", product.getIntValue("servicetype"))
						.fluentPut("price", product.get("price")).fluentPut("servprod_id", product.getIntValue("id")));
		ret.put("serviceproducts", products);
		return Resp.ok(ret);
	}

	private boolean isFavorite(int userId, int consultantId) {
		for (JSONObject row : rowsOf("consultantfavorites", "userid", userId))
			if (row.getIntValue("consultant_id") == consultantId)
				return true;
		return false;
	}

	// C5, C6 userid, consultant_id: the token's user adds or drops the consultant
	private Resp favorite(Req req, boolean add) {
		JSONObject user = store.user(req);
		if (!req.need("userid").equals(user.getString("id")))
			throw new ApiError(403, "无权操作");
		int userId = user.getIntValue("id");
		int consultantId = consultant(Integer.parseInt(req.need("consultant_id"))).getIntValue("id");
		if (add && !isFavorite(userId, consultantId))
			store.table("consultantfavorites").add(new JSONObject(true).fluentPut("userid", userId)
					.fluentPut("consultant_id", consultantId));
		if (!add)
			store.table("consultantfavorites").removeIf(o -> ((JSONObject) o).getIntValue("userid") == userId
					&& ((JSONObject) o).getIntValue("consultant_id") == consultantId);
		return Resp.ok(new JSONObject());
	}

	// C7 -> ConsultQaVo: the consultant's published paid questions, newest first; ispay is the viewer's purchase
	private Resp payQuestions(Req req) {
		int uid = req.pathInt("uid");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject q : rowsOf("payquestions", "userid", consultant(req.pathInt("cid")).getIntValue("id"))) {
			if (q.getIntValue("status") != 1)
				continue;
			JSONObject row = new JSONObject(true);
			for (String field : new String[] { "id", "quesdesc", "price", "viewtimes", "answeroverview", "income",
					"createtime" })
				row.put(field, q.get(field));
			boolean paid = false;
			for (JSONObject buy : rowsOf("payquestionbuys", "userid", uid))
				paid |= buy.getIntValue("payques_id") == q.getIntValue("id");
			row.put("ispay", paid ? 1 : 0);
			rows.add(row);
		}
		rows.sort(Comparator.comparingLong((JSONObject row) -> row.getLongValue("createtime")).reversed());
		return Resp.ok(Resp.page(rows, req.pathInt("page"), PER_PAGE, "payquestions"));
	}

	// C8 -> ExpertCommentVo: the reviews left on the orders of a service product, newest first
	private Resp assessments(Req req) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject order : rowsOf("orders", "servprod_id", req.pathInt("prodId"))) {
			if (order.getLongValue("assesstime") == 0)
				continue;
			JSONObject buyer = store.find("users", "id", order.getIntValue("userid"));
			JSONObject row = new JSONObject(true);
			row.put("imgurl", buyer == null ? "" : buyer.getString("imgurl"));
			row.put("name", buyer == null ? "" : buyer.getString("name"));
			for (String field : new String[] { "servicetime", "servcnt", "totalprice", "score", "assessment",
					"assesstime" })
				row.put(field, order.get(field));
			rows.add(row);
		}
		rows.sort(Comparator.comparingLong((JSONObject row) -> row.getLongValue("assesstime")).reversed());
		return Resp.ok(Resp.page(rows, req.pathInt("page"), PER_PAGE, "assessments"));
	}
}
