// Stands in for the app's backend: a user's own orders (lists, detail, rating, cancelling an unpaid one), and an order as
// its consultant sees it. Order status: 0 unfinished, 1 confirmed, 2 cancelled, 3 finished (rated); paystatus 0 unpaid /
// 1 paid; endtime once the consultant has ended the service in the chat (ChatRecorder).
package com.talbeno.daniujia.stubserver;

import java.util.Comparator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MyOrdersApi {
	private final Store store;
	private final UserCenterApi center;

	public MyOrdersApi(Store store) {
		this.store = store;
		this.center = new UserCenterApi(store);
	}

	public void register(Router r) {
		r.get("/user/myorders/{uid}/{type}/{page}", this::myOrders);
		r.get("/user/myorder/detail/{uid}/{orderId}", this::detail);
		r.post("/user/assessmentservice", this::assess);
		r.post("/user/order/cancel", this::cancel);
		r.get("/user/byexpert/order/detail/{uid}/{orderId}", this::byExpertDetail);
	}

	/** an order as OrderVo / OrderDetailVo read it: the consultant's name, picture and field */
	private JSONObject item(JSONObject o) {
		JSONObject expert = store.find("users", "id", o.getIntValue("expertid"));
		JSONArray infos = center.rowsOf("consultinfos", "userid", o.getIntValue("expertid"));
		JSONObject info = infos.isEmpty() ? new JSONObject() : infos.getJSONObject(0);
		JSONObject ret = new JSONObject(true);
		for (String f : new String[] { "id", "orderno", "servicetype", "price", "paystatus", "servcnt", "totalprice",
				"createtime", "servicetime", "servcontent", "status" })
			ret.put(f, o.get(f));
		ret.put("imgurl", expert == null ? "" : expert.getString("imgurl"));
		ret.put("name", expert == null ? "" : expert.getString("name"));
		ret.put("catname", info.getString("catname"));
		ret.put("subcatname", info.getString("subcatname"));
		return ret;
	}

	/** the token user's order named by the id, else 404 */
	private JSONObject ownOrder(JSONObject user, Object id) {
		JSONObject o = store.find("orders", "id", id);
		if (o == null || o.getIntValue("userid") != user.getIntValue("id"))
			throw new ApiError(404, "订单不存在");
		return o;
	}

	// O1 type 1 unfinished (status 0, 1 and the cancelled 2) / 2 finished (status 3) -> OrderVo, newest first
	private Resp myOrders(Req req) {
		JSONObject user = center.pathUser(req);
		boolean finished = req.pathInt("type") == 2;
		JSONArray rows = new JSONArray();
		for (Object row : center.rowsOf("orders", "userid", user.getIntValue("id")))
			if ((((JSONObject) row).getIntValue("status") == 3) == finished)
				rows.add(row);
		rows.sort(Comparator.comparingLong((Object r) -> ((JSONObject) r).getLongValue("createtime")).reversed());
		JSONArray items = new JSONArray();
		for (Object row : rows)
			items.add(item((JSONObject) row));
		return Resp.ok(UserCenterApi.page(items, "orders", req.pathInt("page")));
	}

	// O2 -> OrderDetailVo: the order, the asker (the user) and the rating
	private Resp detail(Req req) {
		JSONObject user = center.pathUser(req);
		JSONObject o = ownOrder(user, req.pathInt("orderId"));
		JSONObject ret = item(o);
		ret.put("askername", user.getString("name"));
		ret.put("askerimgurl", user.getString("imgurl"));
		ret.put("score", o.getIntValue("score"));
		ret.put("assessment", o.getString("assessment"));
		return Resp.ok(ret);
	}

	// O4 userid, service_id, score 0-10, assessment of 10 characters or more: a paid, open order becomes finished
	private Resp assess(Req req) {
		JSONObject user = store.user(req);
		JSONObject o = ownOrder(user, req.need("service_id"));
		String assessment = req.need("assessment");
		int score = Integer.parseInt(req.need("score"));
		if (assessment.codePointCount(0, assessment.length()) < 10)
			throw new ApiError(400, "评价必须至少10个字");
		if (score < 0 || score > 10)
			throw new ApiError(400, "参数错误: score");
		if (o.getIntValue("paystatus") != 1)
			throw new ApiError(400, "订单未支付，不能评价");
		if (o.getIntValue("status") == 2 || o.getIntValue("status") == 3)
			throw new ApiError(400, "该订单不能评价");
		o.put("score", score);
		o.put("assessment", assessment);
		o.put("assesstime", System.currentTimeMillis() / 1000);
		o.put("status", 3);
		return Resp.ok(new JSONObject());
	}

	// O5 userid, service_id: only an unpaid, open order is cancelled
	private Resp cancel(Req req) {
		JSONObject user = store.user(req);
		JSONObject o = ownOrder(user, req.need("service_id"));
		if (o.getIntValue("paystatus") != 0 || o.getIntValue("status") != 0)
			throw new ApiError(400, "只能取消未支付的订单");
		o.put("status", 2);
		return Resp.ok(new JSONObject());
	}

	// O3 -> OrderDetails: the token consultant's order, its buyer (picture, user name, industry, scale) and the rating
	private Resp byExpertDetail(Req req) {
		JSONObject expert = store.user(req);
		JSONObject o = store.find("orders", "id", req.pathInt("orderId"));
		if (o == null || o.getIntValue("expertid") != expert.getIntValue("id"))
			throw new ApiError(404, "订单不存在");
		JSONObject buyer = store.find("users", "id", o.getIntValue("userid"));
		JSONObject industry = store.find("industries", "id", buyer.getIntValue("industry_id"));
		JSONObject scale = store.find("scales", "id", buyer.getIntValue("scale_id"));
		JSONObject ret = new JSONObject(true);
		for (String f : new String[] { "id", "orderno", "servicetype", "price", "paystatus", "servcnt", "totalprice",
				"createtime", "servicetime", "servcontent", "status", "score", "assessment", "assesstime" })
			ret.put(f, o.get(f));
		ret.put("imgurl", buyer.getString("imgurl"));
		ret.put("username", buyer.getString("username"));
		ret.put("industry_name", industry == null ? "" : industry.getString("name"));
		ret.put("scale_title", scale == null ? "" : scale.getString("title"));
		ret.put("askername", buyer.getString("name"));
		ret.put("askerimgurl", buyer.getString("imgurl"));
		return Resp.ok(ret);
	}
}
