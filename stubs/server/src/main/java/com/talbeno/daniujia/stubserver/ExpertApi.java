// Stands in for the app's backend: becoming a consultant (profile, fields, services, contact time) and the consultant's own
// workspace (background, careers, educations, service products and their records and reviews, free Q&A).
package com.talbeno.daniujia.stubserver;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ExpertApi {
	private static final int PER_PAGE = 10;
	private final Store store;

	public ExpertApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.get("/user/baseinfo/{uid}", this::baseInfo);
		r.post("/user/compinfoforexpert", this::compInfo);
		r.get("/user/consultinfos/{uid}", this::consultInfos);
		r.post("/user/addconsultinfo", this::addConsultInfo);
		r.post("/user/updateconsultinfo", this::updateConsultInfo);
		r.post("/user/delconsultinfo", req -> delete(req, "consultinfos", "consult_id"));
		r.post("/user/consultservice/add", this::addServices);
		r.post("/user/contacttime/add", this::contactTime);
		r.get("/user/subscribes/consultinfos/{uid}", this::subscribes);
		r.get("/user/expert/background/{uid}", this::background);
		r.post("/user/expert/profile/update", this::updateProfile);
		r.get("/user/educations/{uid}", req -> Resp.ok(new JSONObject().fluentPut("educations", rowsOf(pathUser(req), "educations"))));
		r.post("/user/addeducation", req -> education(req, null));
		r.post("/user/expert/education/update", req -> education(req, own(req, "educations", "education_id")));
		r.post("/user/expert/education/del", req -> delete(req, "educations", "education_id"));
		r.get("/user/careerinfos/{uid}", this::careers);
		r.post("/user/addcareerforexpert", req -> career(req, null, "trunoverdate"));
		r.post("/user/expert/careerinfo/update", req -> career(req, own(req, "careers", "career_id"), "turnoverdate"));
		r.post("/user/expert/careerinfo/del", req -> delete(req, "careers", "career_id"));
		r.get("/user/expert/serviceproducts/{uid}", this::serviceProducts);
		r.get("/user/expert/productdetail/{uid}/{prodId}", this::productDetail);
		r.post("/user/expert/serviceproduct/status/modify", this::modifyStatus);
		r.get("/user/expert/servicerecords/{uid}/{prodId}/{page}", this::serviceRecords);
		r.post("/user/expert/serviceproduct/price/modify", this::modifyPrice);
		r.get("/user/expertques/{uid}", req -> Resp.ok(new JSONObject().fluentPut("expertques", rowsOf(pathUser(req), "expertques"))));
		r.post("/user/expertques/add", req -> expertQues(req, null));
		r.post("/user/expertques/update", req -> expertQues(req, own(req, "expertques", "id")));
		r.post("/user/expertques/del", req -> delete(req, "expertques", "id"));
	}

	/** the token's user, who must be the user of the path's {uid} */
	private JSONObject pathUser(Req req) {
		JSONObject user = store.user(req);
		if (user.getIntValue("id") != req.pathInt("uid"))
			throw new ApiError(403, "无权访问");
		return user;
	}

	/** the token's user, who must be the form's userid */
	private JSONObject formUser(Req req) {
		JSONObject user = store.user(req);
		if (!String.valueOf(user.getIntValue("id")).equals(req.need("userid")))
			throw new ApiError(403, "无权操作");
		return user;
	}

	/** the user's row of the table whose id is the form field */
	private JSONObject own(Req req, String table, String idField) {
		JSONObject user = formUser(req);
		JSONObject row = store.find(table, "id", req.need(idField));
		if (row == null || row.getIntValue("userid") != user.getIntValue("id"))
			throw new ApiError(404, "记录不存在");
		return row;
	}

	private Resp delete(Req req, String table, String idField) {
		store.table(table).remove(own(req, table, idField));
		return Resp.ok(new JSONObject());
	}

	/** the user's rows of a table, in the order they were added */
	private JSONArray rowsOf(JSONObject user, String table) {
		JSONArray ret = new JSONArray();
		for (Object row : store.table(table))
			if (((JSONObject) row).getIntValue("userid") == user.getIntValue("id"))
				ret.add(row);
		return ret;
	}

	private JSONObject newRow(String table, JSONObject user) {
		JSONObject row = new JSONObject(true);
		row.put("id", store.nextId(table));
		row.put("userid", user.getIntValue("id"));
		store.table(table).add(row);
		return row;
	}

	private String nameOf(String table, String field, Object id) {
		JSONObject row = store.find(table, "id", id);
		return row == null ? "" : row.getString(field);
	}

	// E1 -> BeConsultantBasicInfoVo
	private Resp baseInfo(Req req) {
		JSONObject user = pathUser(req);
		JSONObject ret = new JSONObject(true);
		ret.put("id", user.getIntValue("id"));
		for (String field : new String[] { "name", "company", "position", "province", "city", "area", "profile", "imgurl" })
			ret.put(field, user.getString(field) == null ? "" : user.getString(field));
		ret.put("areaid", user.getIntValue("areaid"));
		ret.put("industry_id", user.getIntValue("industry_id"));
		ret.put("industry_name", nameOf("industries", "name", user.getIntValue("industry_id")));
		ret.put("scale_id", user.getIntValue("scale_id"));
		ret.put("scale_title", nameOf("scales", "title", user.getIntValue("scale_id")));
		return Resp.ok(ret);
	}

	// E2 userid, imgurl, name, company, industry_id, scale_id, province, city, area, profile, position
	private Resp compInfo(Req req) {
		JSONObject user = formUser(req);
		for (String field : new String[] { "name", "company", "position", "province", "profile" })
			req.need(field);
		if (store.find("industries", "id", req.need("industry_id")) == null || store.find("scales", "id", req.need("scale_id")) == null)
			throw new ApiError(400, "请选择行业和规模");
		for (String field : new String[] { "imgurl", "name", "company", "position", "province", "city", "area", "profile" })
			user.put(field, req.form(field) == null ? "" : req.form(field));
		user.put("adimgurl", user.getString("imgurl"));
		user.put("industry_id", Integer.parseInt(req.form("industry_id")));
		user.put("scale_id", Integer.parseInt(req.form("scale_id")));
		return Resp.ok(new JSONObject());
	}

	// E3 -> BeConsultantFieldVo{userid, consultinfos}
	private Resp consultInfos(Req req) {
		JSONObject user = pathUser(req);
		JSONObject ret = new JSONObject(true);
		ret.put("userid", user.getIntValue("id"));
		ret.put("consultinfos", rowsOf(user, "consultinfos"));
		return Resp.ok(ret);
	}

	// E4 userid, subcatcode, subcatname, catname, servicedesc: at most three fields, each once
	private Resp addConsultInfo(Req req) {
		JSONObject user = formUser(req);
		String code = req.need("subcatcode");
		JSONArray fields = rowsOf(user, "consultinfos");
		if (fields.size() >= 3)
			throw new ApiError(400, "最多添加三个咨询领域");
		for (Object row : fields)
			if (((JSONObject) row).getString("subcatcode").equals(code))
				throw new ApiError(400, "该领域已添加");
		JSONObject row = newRow("consultinfos", user);
		row.put("catname", req.need("catname"));
		row.put("subcatname", req.need("subcatname"));
		row.put("subcatcode", Integer.parseInt(code));
		row.put("servicedesc", req.need("servicedesc"));
		return Resp.ok(new JSONObject().fluentPut("id", row.getIntValue("id")));
	}

	// E5 userid, consult_id, servicedesc
	private Resp updateConsultInfo(Req req) {
		own(req, "consultinfos", "consult_id").put("servicedesc", req.need("servicedesc"));
		return Resp.ok(new JSONObject());
	}

	// E7 userid, {msg,tel,offline}service{price,status}: the three service products; the user is a consultant from now on
	private Resp addServices(Req req) {
		JSONObject user = formUser(req);
		if (rowsOf(user, "consultinfos").isEmpty())
			throw new ApiError(400, "请先添加咨询领域");
		String[] prefixes = { "msg", "tel", "offline" };
		for (int type = 1; type <= 3; type++) {
			float price = Float.parseFloat(req.need(prefixes[type - 1] + "serviceprice"));
			if (price <= 0)
				throw new ApiError(400, "价格必须大于0");
			JSONObject product = productOf(user, type);
			if (product == null) {
				product = newRow("serviceproducts", user);
				product.put("servicetype", type);
				product.put("avescore", 0);
			}
			product.put("price", price);
			product.put("status", req.need(prefixes[type - 1] + "servicestatus").equals("1") ? 1 : 0);
		}
		user.put("identity", 2);
		return Resp.ok(new JSONObject());
	}

	private JSONObject productOf(JSONObject user, int type) {
		for (Object row : rowsOf(user, "serviceproducts"))
			if (((JSONObject) row).getIntValue("servicetype") == type)
				return (JSONObject) row;
		return null;
	}

	// E8 userid, timeinterval
	private Resp contactTime(Req req) {
		formUser(req).put("timeinterval", req.need("timeinterval"));
		return Resp.ok(new JSONObject());
	}

	// X1 -> ConsultSubscribVo: the consultant's fields, each with its push on (1, until turned off) or off (-1)
	private Resp subscribes(Req req) {
		JSONArray ret = new JSONArray();
		for (Object row : rowsOf(pathUser(req), "consultinfos")) {
			JSONObject field = (JSONObject) row;
			JSONObject sub = new JSONObject(true);
			for (String key : new String[] { "id", "catname", "subcatname", "subcatcode" })
				sub.put(key, field.get(key));
			sub.put("subscribe", field.getIntValue("subscribe") == -1 ? -1 : 1);
			ret.add(sub);
		}
		return Resp.ok(new JSONObject().fluentPut("subscribes", ret));
	}

	// X2 -> ExpertPersonBgVo{id, profile, careerinfo, educationinfo}
	private Resp background(Req req) {
		JSONObject user = pathUser(req);
		JSONObject ret = new JSONObject(true);
		ret.put("id", user.getIntValue("id"));
		ret.put("profile", user.getString("profile") == null ? "" : user.getString("profile"));
		ret.put("careerinfo", rowsOf(user, "careers"));
		ret.put("educationinfo", rowsOf(user, "educations"));
		return Resp.ok(ret);
	}

	// X3 userid, profile of 10 to 300 characters
	private Resp updateProfile(Req req) {
		JSONObject user = formUser(req);
		String profile = req.need("profile");
		if (profile.length() < 10 || profile.length() > 300)
			throw new ApiError(400, "个人简介应为10到300字");
		user.put("profile", profile);
		return Resp.ok(new JSONObject());
	}

	/** "yyyy-MM" as Unix seconds (noon UTC of the month's first day) */
	private static long month(String date) {
		try {
			return LocalDate.parse(date + "-01").atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
		} catch (RuntimeException e) {
			throw new ApiError(400, "日期格式错误: " + date);
		}
	}

	// X5 / X6 userid, school_id, schoolname, begindate, enddate, degree 1-4 (0 keeps the entry's degree), speciality
	private Resp education(Req req, JSONObject row) {
		JSONObject user = formUser(req);
		int degree = Integer.parseInt(req.need("degree"));
		if (degree < 0 || degree > 4 || (degree == 0 && row == null))
			throw new ApiError(400, "请选择学历");
		long begin = month(req.need("begindate")), end = month(req.need("enddate"));
		if (row == null)
			row = newRow("educations", user);
		row.put("schoolname", req.need("schoolname"));
		row.put("name", req.form("schoolname"));
		row.put("speciality", req.need("speciality"));
		row.put("begintime", begin);
		row.put("endtime", end);
		if (degree != 0)
			row.put("degree", degree);
		row.put("logourl", "");
		return Resp.ok(new JSONObject());
	}

	// X8 -> ExpertExpVo{userid, careers}
	private Resp careers(Req req) {
		JSONObject user = pathUser(req);
		return Resp.ok(new JSONObject(true).fluentPut("userid", user.getIntValue("id")).fluentPut("careers", rowsOf(user, "careers")));
	}

	// X9 / X10 userid, position, current, company_id, companyname, entrydate, trunoverdate / turnoverdate, cityname, positiondesc
	private Resp career(Req req, JSONObject row, String leaveField) {
		JSONObject user = formUser(req);
		boolean current = req.need("current").equals("1");
		long entry = month(req.need("entrydate"));
		long leave = current ? -1 : month(req.need(leaveField));
		if (row == null)
			row = newRow("careers", user);
		row.put("companyname", req.need("companyname"));
		row.put("name", req.form("companyname"));
		row.put("position", req.need("position"));
		row.put("city", req.form("cityname"));
		row.put("entrytime", entry);
		row.put("turnovertime", leave);
		row.put("current", current ? 1 : 0);
		row.put("positiondesc", req.form("positiondesc"));
		row.put("logourl", "");
		return Resp.ok(new JSONObject());
	}

	// X12 -> ExpertServiceStatusVo: the consultant's products by service type
	private Resp serviceProducts(Req req) {
		JSONArray products = rowsOf(pathUser(req), "serviceproducts");
		products.sort(Comparator.comparingInt(p -> ((JSONObject) p).getIntValue("servicetype")));
		return Resp.ok(new JSONObject().fluentPut("serviceproducts", products));
	}

	/** orders of a product, newest first */
	private List<JSONObject> ordersOf(int prodId) {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (Object row : store.table("orders"))
			if (((JSONObject) row).getIntValue("servprod_id") == prodId)
				ret.add((JSONObject) row);
		ret.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("createtime")).reversed());
		return ret;
	}

	// X13 -> ExpertServiceTitleVo{id, servicetype, price, avescore, status}; avescore from the rated orders
	private Resp productDetail(Req req) {
		JSONObject product = own(req.pathInt("prodId"), pathUser(req));
		float sum = 0;
		int rated = 0;
		for (JSONObject order : ordersOf(product.getIntValue("id")))
			if (order.getIntValue("score") > 0) {
				sum += order.getIntValue("score");
				rated++;
			}
		JSONObject ret = new JSONObject(true);
		for (String key : new String[] { "id", "servicetype", "price", "status" })
			ret.put(key, product.get(key));
		ret.put("avescore", rated == 0 ? product.getFloatValue("avescore") : Math.round(sum * 10 / rated) / 10f);
		return Resp.ok(ret);
	}

	private JSONObject own(int prodId, JSONObject user) {
		JSONObject product = store.find("serviceproducts", "id", prodId);
		if (product == null || product.getIntValue("userid") != user.getIntValue("id"))
			throw new ApiError(404, "服务不存在");
		return product;
	}

	// X14 userid, servprod_id, status 0/1
	private Resp modifyStatus(Req req) {
		own(req, "serviceproducts", "servprod_id").put("status", req.need("status").equals("1") ? 1 : 0);
		return Resp.ok(new JSONObject());
	}

	// X15 -> ExpertServiceRecordVo: a page of the product's orders, each with its buyer
	private Resp serviceRecords(Req req) {
		JSONObject product = own(req.pathInt("prodId"), pathUser(req));
		List<JSONObject> records = new ArrayList<JSONObject>();
		for (JSONObject order : ordersOf(product.getIntValue("id"))) {
			JSONObject buyer = store.find("users", "id", order.getIntValue("userid"));
			JSONObject question = store.find("questions", "id", order.getIntValue("ques_id"));
			JSONObject rec = new JSONObject(true);
			for (String key : new String[] { "id", "chatid", "orderno", "paystatus", "servcnt", "createtime", "servicetime",
					"servcontent", "score", "status" })
				rec.put(key, order.get(key));
			rec.put("asker", buyer.getString("name"));
			rec.put("obj_id", buyer.getIntValue("id"));
			rec.put("obj_username", buyer.getString("username"));
			rec.put("obj_name", buyer.getString("name"));
			rec.put("obj_imgurl", buyer.getString("imgurl"));
			rec.put("obj_identity", buyer.getIntValue("identity"));
			rec.put("quesdesc", question == null ? "" : question.getString("quesdesc"));
			records.add(rec);
		}
		return Resp.ok(Resp.page(records, req.pathInt("page"), PER_PAGE, "servicerecords"));
	}

	// X16 userid, servprod_id, newprice, desc: a request, kept for review; the price stays until it is granted
	private Resp modifyPrice(Req req) {
		JSONObject product = own(req, "serviceproducts", "servprod_id");
		float price = Float.parseFloat(req.need("newprice"));
		if (price <= 0)
			throw new ApiError(400, "价格必须大于0");
		JSONObject row = newRow("pricerequests", store.user(req));
		row.put("servprod_id", product.getIntValue("id"));
		row.put("newprice", price);
		row.put("desc", req.form("desc"));
		row.put("createtime", System.currentTimeMillis() / 1000);
		return Resp.ok(new JSONObject().fluentPut("id", row.getIntValue("id")));
	}

	// X18 / X19 userid, (id,) quesdesc, answerdesc
	private Resp expertQues(Req req, JSONObject row) {
		JSONObject user = formUser(req);
		String ques = req.need("quesdesc"), answer = req.need("answerdesc");
		if (row == null)
			row = newRow("expertques", user);
		row.put("quesdesc", ques);
		row.put("answerdesc", answer);
		return Resp.ok(new JSONObject().fluentPut("id", row.getIntValue("id")));
	}
}
