// Stands in for the app's backend: questions and answers (ask, latest lists and search, details, want to answer, my questions, paid answers, a user's public page).
package com.talbeno.daniujia.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QuestionApi {
	/** rows of one page of every list here */
	static final int PER_PAGE = 5;

	private final Store store;
	private final ChatApi chats;

	public QuestionApi(Store store) {
		this.store = store;
		this.chats = new ChatApi(store);
	}

	public void register(Router r) {
		r.post("/user/askquestion", this::ask);
		r.get("/latestquestions/needanswer/new/{page}", req -> latest(req, 0, null));
		r.get("/latestquestions/needanswer/search/{page}/{text}", req -> latest(req, 0, req.path("text")));
		r.get("/latestquestions/satis/new/{page}", req -> latest(req, 2, null));
		r.get("/latestquestions/satis/search/{page}/{text}", req -> latest(req, 2, req.path("text")));
		r.get("/questiondetailnew/{qid}", this::detail);
		r.post("/user/wantanswer", this::wantAnswer);
		r.get("/satis/questiondetail/new/{qid}/{uid}", this::satisfiedDetail);
		r.get("/user/payquestion/query/{uid}/{pqid}", this::queryPayQuestion);
		r.get("/user/mybuyquestion/list/{uid}/{page}", this::bought);
		r.get("/user/myquestions/{filter}/{uid}/{page}", this::myQuestions);
		r.get("/user/myquestion/detailnew/{uid}/{qid}", this::myQuestionDetail);
		r.post("/user/question/close", this::close);
		r.post("/user/question/category/update", this::classify);
		r.get("/user/mypayquestions/{uid}/{status}/{page}", this::myPayQuestions);
		r.post("/user/payquestion/delete", this::deletePayQuestion);
		r.get("/user/mypayquestion/detail/{uid}/{pqid}", this::myPayQuestionDetail);
		r.get("/user/pricelist/payquestion/{uid}", this::priceList);
		r.post("/user/payquestion/add", req -> savePayQuestion(req, true, -1));
		r.post("/user/payquestion/update", req -> savePayQuestion(req, false, -1));
		r.post("/user/payquestion/publish", req -> savePayQuestion(req, req.need("ques_id").equals("0"), 1));
		r.post("/user/payquestion/unpublish", this::unpublish);
		r.get("/commonuser/home/{uid}", this::person);
		r.get("/commonuser/satisquestions/{uid}/{page}", req -> personQuestions(req, 2));
		r.get("/commonuser/needanswerquestions/{uid}/{page}", req -> personQuestions(req, 0));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private JSONObject question(int id) {
		JSONObject q = store.find("questions", "id", id);
		if (q == null)
			throw new ApiError(404, "问题不存在");
		return q;
	}

	/** the paid answer, only for its author */
	private JSONObject ownPayQuestion(JSONObject user, int id) {
		JSONObject pq = store.find("payquestions", "id", id);
		if (pq == null || pq.getIntValue("userid") != user.getIntValue("id"))
			throw new ApiError(404, "问答不存在");
		return pq;
	}

	/** the user of the token, who must be the one named in the path or form */
	private JSONObject self(Req req, String userId) {
		JSONObject user = store.user(req);
		if (!String.valueOf(user.getIntValue("id")).equals(userId))
			throw new ApiError(403, "无权操作");
		return user;
	}

	/** rows of a table that pass, newest first */
	private List<JSONObject> rows(String table, Predicate<JSONObject> pass) {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (Object row : store.table(table))
			if (pass.test((JSONObject) row))
				ret.add((JSONObject) row);
		ret.sort(Comparator.comparingLong((JSONObject row) -> row.getLongValue("createtime")).reversed()
				.thenComparing(Comparator.comparingInt((JSONObject row) -> row.getIntValue("id")).reversed()));
		return ret;
	}

	/** one page (from 1) of the rows, each as shown, under key, with totalnum, pagenum, perpagenum */
	private static JSONObject page(List<JSONObject> rows, int page, String key, Function<JSONObject, JSONObject> shown) {
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * PER_PAGE; i >= 0 && i < rows.size() && i < page * PER_PAGE; i++)
			items.add(shown.apply(rows.get(i)));
		JSONObject ret = new JSONObject(true);
		ret.put("totalnum", rows.size());
		ret.put("pagenum", page);
		ret.put("perpagenum", PER_PAGE);
		ret.put(key, items);
		return ret;
	}

	/** catname and subcatname of a subcategory code, empty when not classified */
	private void putCategory(JSONObject to, int subcatcode) {
		JSONObject sub = store.find("subcategories", "subcatcode", subcatcode);
		JSONObject cat = sub == null ? null : store.find("categories", "catcode", sub.getIntValue("catcode"));
		to.put("subcatcode", String.valueOf(subcatcode));
		to.put("subcatname", sub == null ? "" : sub.getString("name"));
		to.put("catname", cat == null ? "" : cat.getString("name"));
	}

	/** industryname and scaletitle of a user */
	private void putCompany(JSONObject to, JSONObject user) {
		JSONObject industry = store.find("industries", "id", user.getIntValue("industry_id"));
		JSONObject scale = store.find("scales", "id", user.getIntValue("scale_id"));
		to.put("industryname", industry == null ? "" : industry.getString("name"));
		to.put("scaletitle", scale == null ? "" : scale.getString("title"));
	}

	/** consultants who offered to answer an unsolved question, or wrote a published answer to a solved one */
	private List<JSONObject> experts(JSONObject q) {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		List<Integer> seen = new ArrayList<Integer>();
		List<JSONObject> from = q.getIntValue("status") == 2
				? rows("payquestions", pq -> pq.getIntValue("question_id") == q.getIntValue("id") && pq.getIntValue("status") == 1)
				: rows("wantanswers", w -> w.getIntValue("question_id") == q.getIntValue("id"));
		for (JSONObject row : from) {
			JSONObject expert = store.find("users", "id", row.getIntValue("userid"));
			if (expert != null && !seen.contains(expert.getIntValue("id"))) {
				seen.add(expert.getIntValue("id"));
				ret.add(new JSONObject(true).fluentPut("id", expert.getIntValue("id")).fluentPut("imgurl", expert.getString("imgurl")));
			}
		}
		return ret;
	}

	/** a question as the lists show it */
	private JSONObject listItem(JSONObject q) {
		JSONObject item = new JSONObject(true);
		List<JSONObject> experts = experts(q);
		item.put("id", q.getIntValue("id"));
		item.put("ansstatus", experts.isEmpty() ? 0 : 1);
		item.put("quesflag", q.getIntValue("payques_id") == 0 ? 1 : 0);
		item.put("catstatus", q.getIntValue("subcatcode") == 0 ? 0 : 1);
		item.put("quesdesc", q.getString("quesdesc"));
		item.put("createtime", q.getLongValue("createtime"));
		putCategory(item, q.getIntValue("subcatcode"));
		item.put("status", q.getIntValue("status"));
		item.put("experts", experts);
		return item;
	}

	private JSONObject questionPage(List<JSONObject> questions, int page) {
		return page(questions, page, "questions", this::listItem);
	}

	// Q1 userid, quesdesc, source -> QuestionAskVo: the question goes to customer service, in the asker's chat with it
	private Resp ask(Req req) {
		JSONObject user = self(req, req.need("userid"));
		String text = req.need("quesdesc");
		JSONObject service = store.find("users", "customerservice", 1);
		if (service == null)
			throw new ApiError(503, "客服不在线");
		JSONObject q = new JSONObject(true);
		q.put("id", store.nextId("questions"));
		q.put("userid", user.getIntValue("id"));
		q.put("quesdesc", text);
		q.put("subcatcode", 0);
		q.put("status", 0);
		q.put("source", Integer.parseInt(req.need("source")));
		q.put("payques_id", 0);
		q.put("createtime", now());
		store.table("questions").add(q);
		JSONObject ret = new JSONObject(true);
		ret.put("questionid", q.getIntValue("id"));
		ret.put("chatid", chats.chatOf(user, service).getIntValue("id"));
		ret.put("quesdesc", text);
		putObject(ret, service);
		return Resp.ok(ret);
	}

	/** the obj_* fields of the other side of a chat */
	private static void putObject(JSONObject to, JSONObject other) {
		to.put("obj_id", other.getIntValue("id"));
		to.put("obj_identity", other.getIntValue("identity"));
		to.put("obj_username", other.getString("username"));
		to.put("obj_name", other.getString("name"));
		to.put("obj_imgurl", other.getString("imgurl"));
	}

	// Q2-Q5: latest unsolved (status 0) or satisfied (status 2) questions, optionally those whose text holds the search
	private Resp latest(Req req, int status, String text) {
		return Resp.ok(questionPage(rows("questions", q -> q.getIntValue("status") == status
				&& (text == null || q.getString("quesdesc").contains(text))), req.pathInt("page")));
	}

	// Q6 -> QuestionDetailVo: the question with its category and the asker's industry and scale
	private Resp detail(Req req) {
		JSONObject q = question(req.pathInt("qid"));
		JSONObject ret = new JSONObject(true);
		ret.put("id", q.getIntValue("id"));
		ret.put("quesdesc", q.getString("quesdesc"));
		ret.put("createtime", q.getLongValue("createtime"));
		putCategory(ret, q.getIntValue("subcatcode"));
		putCompany(ret, store.find("users", "id", q.getIntValue("userid")));
		ret.put("goodanswers", new JSONArray());
		return Resp.ok(ret);
	}

	// Q7 userid, question_id -> the consultant's chat with the asker (chatid, obj_*); the offer is kept
	private Resp wantAnswer(Req req) {
		JSONObject user = self(req, req.need("userid"));
		if (user.getIntValue("identity") != 2)
			throw new ApiError(403, "成为顾问才可以回答");
		JSONObject q = question(Integer.parseInt(req.need("question_id")));
		if (q.getIntValue("status") != 0)
			throw new ApiError(400, "问题已解决或已关闭");
		JSONObject asker = store.find("users", "id", q.getIntValue("userid"));
		if (rows("wantanswers", w -> w.getIntValue("question_id") == q.getIntValue("id")
				&& w.getIntValue("userid") == user.getIntValue("id")).isEmpty())
			store.table("wantanswers").add(new JSONObject(true).fluentPut("question_id", q.getIntValue("id"))
					.fluentPut("userid", user.getIntValue("id")).fluentPut("createtime", now()));
		JSONObject ret = new JSONObject(true);
		ret.put("question_id", q.getIntValue("id"));
		ret.put("quesdesc", q.getString("quesdesc"));
		ret.put("chatid", chats.chatOf(user, asker).getIntValue("id"));
		ret.put("expert_id", user.getIntValue("id"));
		putObject(ret, asker);
		return Resp.ok(ret);
	}

	/** whether the user may read the paid answer in full: its author, free, or bought */
	private boolean canRead(JSONObject pq, int userId) {
		return pq.getIntValue("userid") == userId || pq.getFloatValue("price") == 0 || bought(pq, userId);
	}

	private boolean bought(JSONObject pq, int userId) {
		for (Object row : store.table("payquestionbuys"))
			if (((JSONObject) row).getIntValue("userid") == userId
					&& ((JSONObject) row).getIntValue("payques_id") == pq.getIntValue("id"))
				return true;
		return false;
	}

	/** the first consult field of a consultant, for its catname and subcatname */
	private void putField(JSONObject to, JSONObject expert) {
		JSONObject info = store.find("consultinfos", "userid", expert.getIntValue("id"));
		to.put("catname", info == null ? "" : info.getString("catname"));
		to.put("subcatname", info == null ? "" : info.getString("subcatname"));
	}

	// Q8 -> SatisfiedQaDetailVo: the satisfied answer of the question (qflag 0), else the consultants who served it (qflag 1)
	private Resp satisfiedDetail(Req req) {
		JSONObject q = question(req.pathInt("qid"));
		int viewer = req.pathInt("uid");
		JSONObject asker = store.find("users", "id", q.getIntValue("userid"));
		JSONObject ret = new JSONObject(true);
		ret.put("id", q.getIntValue("id"));
		ret.put("quesdesc", q.getString("quesdesc"));
		ret.put("createtime", q.getLongValue("createtime"));
		ret.put("status", q.getIntValue("status"));
		JSONObject pq = store.find("payquestions", "id", q.getIntValue("payques_id"));
		ret.put("qflag", pq == null ? 1 : 0);
		JSONArray good = new JSONArray();
		if (pq == null) {
			putCompany(ret, asker);
			for (JSONObject order : servedBy(q)) {
				JSONObject item = server(order);
				List<JSONObject> answers = rows("payquestions", a -> a.getIntValue("question_id") == q.getIntValue("id")
						&& a.getIntValue("userid") == item.getIntValue("id") && a.getIntValue("status") == 1);
				item.put("hasanswer", answers.isEmpty() ? 0 : 1);
				if (!answers.isEmpty()) {
					JSONObject a = answers.get(0);
					item.put("payquesid", a.getIntValue("id"));
					putPaid(item, a, viewer);
				}
				good.add(item);
			}
		} else {
			JSONObject author = store.find("users", "id", pq.getIntValue("userid"));
			ret.put("payques_id", pq.getIntValue("id"));
			ret.put("answeroverview", pq.getString("answeroverview"));
			ret.put("answertime", pq.getLongValue("createtime"));
			putAuthor(ret, author);
			putPaid(ret, pq, viewer);
		}
		ret.put("goodanswers", good);
		return Resp.ok(ret);
	}

	/** the paid orders (services) bought from a question */
	private List<JSONObject> servedBy(JSONObject q) {
		return rows("orders", o -> o.getIntValue("ques_id") == q.getIntValue("id") && o.getIntValue("paystatus") == 1);
	}

	/** the consultant of an order, with the order's time as the answer's */
	private JSONObject server(JSONObject order) {
		JSONObject expert = store.find("users", "id", order.getIntValue("expertid"));
		JSONObject item = new JSONObject(true);
		item.put("id", expert.getIntValue("id"));
		item.put("name", expert.getString("name"));
		item.put("imgurl", expert.getString("imgurl"));
		putField(item, expert);
		item.put("answertime", order.getLongValue("createtime"));
		return item;
	}

	/** price, views, income and whether the viewer bought it */
	private void putPaid(JSONObject to, JSONObject pq, int viewer) {
		to.put("price", pq.getFloatValue("price"));
		to.put("viewtimes", pq.getIntValue("viewtimes"));
		to.put("income", pq.getFloatValue("income"));
		to.put("ispay", bought(pq, viewer) ? 1 : 0);
	}

	/** who wrote an answer: a user by username, industry and scale, a consultant by name and field */
	private void putAuthor(JSONObject to, JSONObject author) {
		to.put("authorid", author.getIntValue("id"));
		to.put("authorimgurl", author.getString("imgurl"));
		to.put("identity", author.getIntValue("identity"));
		to.put("username", author.getString("username"));
		to.put("name", author.getString("name"));
		putCompany(to, author);
		putField(to, author);
	}

	// Q9 -> QaViewVo: the whole answer, for its author, when free, or once bought; other readers add a view
	private Resp queryPayQuestion(Req req) {
		JSONObject user = self(req, req.path("uid"));
		JSONObject pq = store.find("payquestions", "id", req.pathInt("pqid"));
		if (pq == null)
			throw new ApiError(404, "问答不存在");
		if (!canRead(pq, user.getIntValue("id")))
			throw new ApiError(402, "请先支付查看费用");
		if (pq.getIntValue("userid") != user.getIntValue("id"))
			pq.put("viewtimes", pq.getIntValue("viewtimes") + 1);
		JSONObject ret = new JSONObject(true);
		ret.put("payques_id", pq.getIntValue("id"));
		ret.put("quesdesc", pq.getString("quesdesc"));
		ret.put("answerdesc", pq.getString("answerdesc"));
		ret.put("answertime", pq.getLongValue("createtime"));
		putAuthor(ret, store.find("users", "id", pq.getIntValue("userid")));
		putPaid(ret, pq, user.getIntValue("id"));
		return Resp.ok(ret);
	}

	/** a paid answer as the lists show it */
	private static JSONObject payListItem(JSONObject pq) {
		JSONObject item = new JSONObject(true);
		for (String key : new String[] { "id", "quesdesc", "answeroverview", "price", "viewtimes", "income", "createtime",
				"status", "reviewstatus" })
			item.put(key, pq.get(key));
		return item;
	}

	private static JSONObject payPage(List<JSONObject> rows, int page) {
		return page(rows, page, "payquestions", QuestionApi::payListItem);
	}

	// Q10 -> BuyQuestionVo: the paid answers the user bought
	private Resp bought(Req req) {
		JSONObject user = self(req, req.path("uid"));
		return Resp.ok(payPage(rows("payquestions", pq -> bought(pq, user.getIntValue("id"))), req.pathInt("page")));
	}

	// Q11 -> QuestionVo: the user's questions, all / unresolve (open or closed) / resolved (satisfied)
	private Resp myQuestions(Req req) {
		JSONObject user = self(req, req.path("uid"));
		String filter = req.path("filter");
		if (!filter.equals("all") && !filter.equals("unresolve") && !filter.equals("resolved"))
			throw new ApiError(404, "接口不存在: " + req.path);
		return Resp.ok(questionPage(rows("questions", q -> q.getIntValue("userid") == user.getIntValue("id")
				&& (filter.equals("all") || (q.getIntValue("status") == 2) == filter.equals("resolved"))), req.pathInt("page")));
	}

	// Q12 -> MyQuestionDetailVo: one of the user's questions and the consultants whose services answered it
	private Resp myQuestionDetail(Req req) {
		JSONObject user = self(req, req.path("uid"));
		JSONObject q = question(req.pathInt("qid"));
		if (q.getIntValue("userid") != user.getIntValue("id"))
			throw new ApiError(404, "问题不存在");
		JSONObject ret = new JSONObject(true);
		ret.put("id", q.getIntValue("id"));
		ret.put("quesdesc", q.getString("quesdesc"));
		ret.put("createtime", q.getLongValue("createtime"));
		putCategory(ret, q.getIntValue("subcatcode"));
		putCompany(ret, user);
		JSONArray experts = new JSONArray();
		for (JSONObject order : servedBy(q)) {
			JSONObject item = server(order);
			item.put("serviceid", order.getIntValue("id"));
			item.put("servicetype", order.getIntValue("servicetype"));
			experts.add(item);
		}
		ret.put("experts", experts);
		return Resp.ok(ret);
	}

	// Q13 userid, question_id: the asker closes an unsolved question
	private Resp close(Req req) {
		JSONObject user = self(req, req.need("userid"));
		JSONObject q = question(Integer.parseInt(req.need("question_id")));
		if (q.getIntValue("userid") != user.getIntValue("id"))
			throw new ApiError(403, "无权操作");
		if (q.getIntValue("status") != 0)
			throw new ApiError(400, "只能关闭未解决的问题");
		q.put("status", 1);
		return Resp.ok(new JSONObject());
	}

	// Q14 userid, question_id, subcatcode: customer service puts a question in a field
	private Resp classify(Req req) {
		JSONObject user = self(req, req.need("userid"));
		if (user.getIntValue("customerservice") != 1)
			throw new ApiError(403, "无权操作");
		JSONObject q = question(Integer.parseInt(req.need("question_id")));
		if (store.find("subcategories", "subcatcode", req.need("subcatcode")) == null)
			throw new ApiError(404, "分类不存在");
		q.put("subcatcode", Integer.parseInt(req.need("subcatcode")));
		return Resp.ok(new JSONObject());
	}

	// Q15 -> QaArrangedVo: the author's paid answers, unpublished (0) or published (1)
	private Resp myPayQuestions(Req req) {
		JSONObject user = self(req, req.path("uid"));
		int status = req.pathInt("status");
		return Resp.ok(payPage(rows("payquestions", pq -> pq.getIntValue("userid") == user.getIntValue("id")
				&& pq.getIntValue("status") == status), req.pathInt("page")));
	}

	// Q16 userid, ques_id
	private Resp deletePayQuestion(Req req) {
		JSONObject user = self(req, req.need("userid"));
		store.table("payquestions").remove(ownPayQuestion(user, Integer.parseInt(req.need("ques_id"))));
		return Resp.ok(new JSONObject());
	}

	// Q17 -> QaDetailVos
	private Resp myPayQuestionDetail(Req req) {
		JSONObject pq = ownPayQuestion(self(req, req.path("uid")), req.pathInt("pqid"));
		JSONObject ret = new JSONObject(true);
		for (String key : new String[] { "quesdesc", "answerdesc", "answeroverview", "status", "price" })
			ret.put(key, pq.get(key));
		return Resp.ok(ret);
	}

	// Q18 -> pricelist[{price}]
	private Resp priceList(Req req) {
		self(req, req.path("uid"));
		return Resp.ok(new JSONObject().fluentPut("pricelist", store.table("payquestionprices")));
	}

	/**
	 * Q19 add (service_id), Q20 update (ques_id), Q21 publish (ques_id, 0 = a new one, and service_id): userid,
	 * quesdesc, price (one of the price list), answeroverview, answerdesc. A new answer made from a service belongs to
	 * that service's question. Publishing sends it to review.
	 */
	private Resp savePayQuestion(Req req, boolean isNew, int status) {
		JSONObject user = self(req, req.need("userid"));
		float price = Float.parseFloat(req.need("price"));
		boolean listed = false;
		for (Object row : store.table("payquestionprices"))
			listed |= ((JSONObject) row).getFloatValue("price") == price;
		if (!listed)
			throw new ApiError(400, "价格不在价格表中");
		JSONObject pq;
		if (isNew) {
			pq = new JSONObject(true);
			pq.put("id", store.nextId("payquestions"));
			pq.put("userid", user.getIntValue("id"));
			JSONObject order = store.find("orders", "id", req.form("service_id"));
			pq.put("question_id", order != null && order.getIntValue("expertid") == user.getIntValue("id") ? order.getIntValue("ques_id") : 0);
			pq.put("viewtimes", 0);
			pq.put("income", 0);
			pq.put("createtime", now());
			pq.put("status", 0);
			pq.put("reviewstatus", 0);
			store.table("payquestions").add(pq);
		} else {
			pq = ownPayQuestion(user, Integer.parseInt(req.need("ques_id")));
		}
		pq.put("quesdesc", req.need("quesdesc"));
		pq.put("answerdesc", req.need("answerdesc"));
		pq.put("answeroverview", req.form("answeroverview"));
		pq.put("price", price);
		if (status == 1) {
			pq.put("status", 1);
			pq.put("reviewstatus", 0);
		}
		return Resp.ok(new JSONObject().fluentPut("id", pq.getIntValue("id")));
	}

	// Q22 userid, ques_id
	private Resp unpublish(Req req) {
		ownPayQuestion(self(req, req.need("userid")), Integer.parseInt(req.need("ques_id"))).put("status", 0);
		return Resp.ok(new JSONObject());
	}

	/** the user of the path's {uid}, or 404 */
	private JSONObject person(int id) {
		JSONObject user = store.find("users", "id", id);
		if (user == null)
			throw new ApiError(404, "用户不存在");
		return user;
	}

	// C9 -> PersonInfoVo: a user's public page
	private Resp person(Req req) {
		JSONObject user = person(req.pathInt("uid"));
		JSONObject ret = new JSONObject(true);
		for (String key : new String[] { "id", "imgurl", "username" })
			ret.put(key, user.get(key));
		putCompany(ret, user);
		return Resp.ok(ret);
	}

	// C10, C11 -> QuestionVo: a user's satisfied (status 2) or unsolved (status 0) questions
	private Resp personQuestions(Req req, int status) {
		int id = person(req.pathInt("uid")).getIntValue("id");
		return Resp.ok(questionPage(rows("questions", q -> q.getIntValue("userid") == id && q.getIntValue("status") == status),
				req.pathInt("page")));
	}
}
