// Stands in for the app's backend: buying and paying (service product, direct pay, balance, Alipay / WeChat orders, paid answers, a chat's services).
package com.talbeno.daniujia.stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class OrderApi {
	/** the merchant accounts the orders are signed for (no payment service is called) */
	private static final String ALIPAY_PARTNER = "2088000000000000";
	private static final String WX_APPID = "wxdnj0000000000000";
	private static final String WX_PARTNER = "1200000000";
	private static final String SIGN_KEY = "dnj-stub-sign-key";

	private final Store store;
	private final ChatApi chats;

	public OrderApi(Store store) {
		this.store = store;
		this.chats = new ChatApi(store);
	}

	public void register(Router r) {
		r.get("/expert/serviceproduct/{prodId}/{uid}", this::serviceProduct);
		r.post("/user/order/directpay", this::directPay);
		r.post("/user/alipay/order/create", this::alipayOrder);
		r.post("/user/wxpay/order/create", this::wxpayOrder);
		r.post("/user/directpay/buyproduct/create", this::directBuyProduct);
		r.post("/user/alipay/buyproduct/create", this::alipayBuyProduct);
		r.post("/user/wxpay/buyproduct/create", this::wxpayBuyProduct);
		r.get("/user/chat/needinfo/{uid}/{chatId}", this::chatNeedInfo);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static BigDecimal money(String value) {
		try {
			return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			throw new ApiError(400, "金额错误");
		}
	}

	private static BigDecimal money(JSONObject row, String field) {
		BigDecimal value = row.getBigDecimal(field);
		return value == null ? BigDecimal.ZERO.setScale(2) : value.setScale(2, RoundingMode.HALF_UP);
	}

	/** the user's coupons that can still be used */
	private JSONArray validCoupons(int userId) {
		JSONArray ret = new JSONArray();
		for (Object row : store.table("coupons")) {
			JSONObject c = (JSONObject) row;
			if (c.getIntValue("userid") == userId && c.getIntValue("status") == 0 && c.getLongValue("deadtime") > now())
				ret.add(c);
		}
		return ret;
	}

	/** the user's valid coupon of that id (0 = none), else 400 */
	private JSONObject coupon(JSONObject user, int giftId) {
		if (giftId == 0)
			return null;
		for (Object row : validCoupons(user.getIntValue("id")))
			if (((JSONObject) row).getIntValue("id") == giftId)
				return (JSONObject) row;
		throw new ApiError(400, "优惠券不可用");
	}

	/** a product that is on sale, else 404 / 400 */
	private JSONObject product(int prodId) {
		JSONObject prod = store.find("serviceproducts", "id", prodId);
		if (prod == null)
			throw new ApiError(404, "服务不存在");
		if (prod.getIntValue("status") != 1)
			throw new ApiError(400, "该服务已关闭");
		return prod;
	}

	// P1 -> ServeVo: the product and its consultant, the viewer's balance and valid coupons (none for uid 0)
	private Resp serviceProduct(Req req) {
		JSONObject prod = product(req.pathInt("prodId"));
		JSONObject expert = store.find("users", "id", prod.getIntValue("userid"));
		JSONObject user = store.find("users", "id", req.pathInt("uid"));
		JSONObject ret = new JSONObject(true);
		ret.put("servprod_id", prod.getIntValue("id"));
		ret.put("servicetype", prod.getIntValue("servicetype"));
		ret.put("name", expert.getString("name"));
		ret.put("imgurl", expert.getString("imgurl"));
		ret.put("company", expert.getString("company"));
		ret.put("position", expert.getString("position"));
		ret.put("price", money(prod, "price"));
		ret.put("balance", user == null ? BigDecimal.ZERO : money(user, "balance"));
		ret.put("ques_id", 0);
		JSONArray gifts = new JSONArray();
		if (user != null)
			for (Object row : validCoupons(user.getIntValue("id"))) {
				JSONObject c = (JSONObject) row;
				gifts.add(new JSONObject(true).fluentPut("id", c.getIntValue("id")).fluentPut("value", c.get("value"))
						.fluentPut("deadtime", c.getLongValue("deadtime")));
			}
		ret.put("gifts", gifts);
		return Resp.ok(ret);
	}

	/**
	 * A new order of the form's product, count, content, coupon and balance, with the chat between buyer and consultant;
	 * the coupon and balance are checked here and taken only when it is paid. cash = what is left to pay; a direct
	 * payment leaves nothing.
	 */
	private JSONObject newOrder(Req req, JSONObject user, boolean direct) {
		req.need("userid");
		JSONObject prod = product(Integer.parseInt(req.need("servprod_id")));
		int count = Integer.parseInt(req.need("servcnt"));
		if (count < 1)
			throw new ApiError(400, "参数错误: servcnt");
		BigDecimal total = money(prod, "price").multiply(BigDecimal.valueOf(count));
		JSONObject coupon = coupon(user, Integer.parseInt(req.need("gift_id")));
		BigDecimal balance = money(req.need("balance"));
		if (balance.signum() < 0 || balance.compareTo(money(user, "balance")) > 0)
			throw new ApiError(400, "余额不足");
		BigDecimal couponValue = coupon == null ? BigDecimal.ZERO : money(coupon, "value");
		// the balance pays what the coupon leaves, no more
		balance = balance.min(total.subtract(couponValue).max(BigDecimal.ZERO));
		BigDecimal cash = total.subtract(couponValue).subtract(balance).max(BigDecimal.ZERO);
		if (direct && cash.signum() > 0)
			throw new ApiError(400, "余额不足");
		JSONObject expert = store.find("users", "id", prod.getIntValue("userid"));
		JSONObject order = new JSONObject(true);
		int id = store.nextId("orders");
		order.put("id", id);
		order.put("orderno", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id);
		order.put("userid", user.getIntValue("id"));
		order.put("expertid", expert.getIntValue("id"));
		order.put("servprod_id", prod.getIntValue("id"));
		order.put("servicetype", prod.getIntValue("servicetype"));
		order.put("price", money(prod, "price"));
		order.put("servcnt", count);
		order.put("totalprice", total);
		order.put("servcontent", req.need("servcontent"));
		order.put("paystatus", 0);
		order.put("status", 0);
		order.put("createtime", now());
		order.put("servicetime", 0);
		order.put("score", 0);
		order.put("assessment", "");
		order.put("chatid", chats.chatOf(user, expert).getIntValue("id"));
		order.put("gift_id", coupon == null ? 0 : coupon.getIntValue("id"));
		order.put("balance", balance);
		order.put("ques_id", Integer.parseInt(req.need("ques_id")));
		order.put("cash", cash);
		store.table("orders").add(order);
		return order;
	}

	/** the order is paid: its coupon is spent and its balance taken */
	private void paid(JSONObject order, JSONObject user) {
		JSONObject coupon = store.find("coupons", "id", order.getIntValue("gift_id"));
		if (coupon != null) {
			coupon.put("status", 1);
			coupon.put("usetime", now());
		}
		user.put("balance", money(user, "balance").subtract(money(order, "balance")));
		order.put("paystatus", 1);
	}

	/** 1 on, -1 off, 0 none: the consultant's product of that type */
	private int serviceState(int expertId, int type) {
		int state = 0;
		for (Object row : store.table("serviceproducts")) {
			JSONObject p = (JSONObject) row;
			if (p.getIntValue("userid") == expertId && p.getIntValue("servicetype") == type) {
				if (p.getIntValue("status") == 1)
					return 1;
				state = -1;
			}
		}
		return state;
	}

	/** DirectPayRetVo / the order and chat fields of AliPayRetVo and WxPayRetVo */
	private JSONObject orderRet(JSONObject order) {
		JSONObject expert = store.find("users", "id", order.getIntValue("expertid"));
		JSONObject ret = new JSONObject(true);
		ret.put("out_trade_no", order.getString("orderno"));
		ret.put("ser_type", order.getIntValue("servicetype"));
		ret.put("order_price", money(order, "totalprice"));
		ret.put("order_id", order.getIntValue("id"));
		ret.put("expert_id", expert.getIntValue("id"));
		ret.put("msg_serv", serviceState(expert.getIntValue("id"), 1));
		ret.put("tel_serv", serviceState(expert.getIntValue("id"), 2));
		ret.put("expert_uname", expert.getString("username"));
		ret.put("chatid", order.getIntValue("chatid"));
		ret.put("obj_id", expert.getIntValue("id"));
		ret.put("obj_imgurl", expert.getString("imgurl"));
		ret.put("obj_username", expert.getString("username"));
		ret.put("obj_name", expert.getString("name"));
		ret.put("obj_identity", expert.getIntValue("identity"));
		return ret;
	}

	// P2 userid, servprod_id, servcnt, servcontent, gift_id, balance, ques_id -> DirectPayRetVo; coupon and balance
	// must cover the price
	private Resp directPay(Req req) {
		JSONObject user = store.user(req);
		JSONObject order = newOrder(req, user, true);
		paid(order, user);
		return Resp.ok(orderRet(order));
	}

	/** the cash part of an unpaid order must be what the app asks to pay */
	private static void checkFee(JSONObject order, BigDecimal fee) {
		if (fee.compareTo(money(order, "cash")) != 0)
			throw new ApiError(400, "金额错误");
	}

	/** Alipay's order string for the mobile SDK, signed with the stand-in key */
	private static String alipayQuery(String tradeNo, String subject, String body, BigDecimal fee) {
		String content = "partner=\"" + ALIPAY_PARTNER + "\"&seller_id=\"" + ALIPAY_PARTNER + "\"&out_trade_no=\"" + tradeNo
				+ "\"&subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\"" + fee.toPlainString()
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		// The sign is a SHA-256 hex digest of the string and a fixed key, not the RSA signature
		// that sign_type names and that Alipay would verify.
		return content + "&sign=\"" + digest("SHA-256", content + SIGN_KEY) + "\"&sign_type=\"RSA\"";
	}

	/** WeChat's app pay request: appid, partnerid, prepayid, package, noncestr, timestamp, signed MD5 */
	private static JSONObject wxpayReq(String tradeNo) {
		Map<String, Object> fields = new TreeMap<String, Object>();
		fields.put("appid", WX_APPID);
		fields.put("partnerid", WX_PARTNER);
		// The prepay id is derived from the trade number here, whereas WeChat Pay issues it from
		// its unified order call, which this stub never makes.
		fields.put("prepayid", "wx" + digest("MD5", tradeNo).substring(0, 30));
		fields.put("package", "Sign=WXPay");
		fields.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
		fields.put("timestamp", now());
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, Object> f : fields.entrySet())
			content.append(f.getKey()).append('=').append(f.getValue()).append('&');
		JSONObject ret = new JSONObject(true);
		ret.putAll(fields);
		ret.put("pkg", ret.remove("package"));
		ret.put("sign", digest("MD5", content + "key=" + SIGN_KEY).toUpperCase());
		ret.put("out_trade_no", tradeNo);
		return ret;
	}

	private static String digest(String algorithm, String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// P4 userid, total_fee (yuan), subject, body, servprod_id, servcnt, servcontent, ques_id, gift_id, balance
	// -> AliPayRetVo: an unpaid order and Alipay's order string
	private Resp alipayOrder(Req req) {
		JSONObject user = store.user(req);
		JSONObject order = newOrder(req, user, false);
		checkFee(order, money(req.need("total_fee")));
		JSONObject ret = orderRet(order);
		ret.put("querystring", alipayQuery(order.getString("orderno"), req.need("subject"), req.need("body"),
				money(order, "cash")));
		return Resp.ok(ret);
	}

	// P5 userid, body, total_fee (fen), servprod_id, servcnt, servcontent, ques_id, gift_id, balance
	// -> WxPayRetVo: an unpaid order and WeChat's pay request
	private Resp wxpayOrder(Req req) {
		JSONObject user = store.user(req);
		req.need("body");
		JSONObject order = newOrder(req, user, false);
		checkFee(order, money(req.need("total_fee")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
		JSONObject ret = orderRet(order);
		ret.putAll(wxpayReq(order.getString("orderno")));
		return Resp.ok(ret);
	}

	/** the published paid answer named by the form's product {"type":1,"payquestion_id":n} */
	private JSONObject payQuestion(Req req) {
		JSONObject product = JSON.parseObject(req.need("product"));
		JSONObject ques = store.find("payquestions", "id", product.getIntValue("payquestion_id"));
		if (product.getIntValue("type") != 1 || ques == null || ques.getIntValue("status") != 1)
			throw new ApiError(404, "问答不存在");
		return ques;
	}

	// P6 userid, giftid, product, balance -> {}: the answer's price comes off the balance and the answer is the buyer's
	private Resp directBuyProduct(Req req) {
		JSONObject user = store.user(req);
		req.need("userid");
		JSONObject ques = payQuestion(req);
		BigDecimal price = money(ques, "price");
		if (money(user, "balance").compareTo(price) < 0)
			throw new ApiError(400, "余额不足");
		user.put("balance", money(user, "balance").subtract(price));
		ques.put("income", money(ques, "income").add(price));
		store.table("payquestionbuys").add(new JSONObject(true).fluentPut("userid", user.getIntValue("id"))
				.fluentPut("payques_id", ques.getIntValue("id")));
		return Resp.ok(new JSONObject());
	}

	/** trade number of a paid-answer purchase */
	private static String productTradeNo(JSONObject user, JSONObject ques) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "Q" + ques.getIntValue("id") + "U"
				+ user.getIntValue("id");
	}

	// P7 userid, total_fee, subject, body, giftid, product, balance -> querystring (unpaid until Alipay says so)
	private Resp alipayBuyProduct(Req req) {
		JSONObject user = store.user(req);
		JSONObject ques = payQuestion(req);
		return Resp.ok(new JSONObject().fluentPut("querystring",
				alipayQuery(productTradeNo(user, ques), req.need("subject"), req.need("body"), money(ques, "price"))));
	}

	// P8 userid, total_fee (fen), body, giftid, product, balance -> WeixinOrderVo (unpaid until WeChat says so)
	private Resp wxpayBuyProduct(Req req) {
		JSONObject user = store.user(req);
		req.need("body");
		JSONObject ret = wxpayReq(productTradeNo(user, payQuestion(req)));
		ret.remove("pkg");
		return Resp.ok(ret);
	}

	// M1 -> ChatServerDetail: the viewer's side, the consultant's services, and the paid services not yet ended in the
	// chat (the newest is the current one)
	private Resp chatNeedInfo(Req req) {
		JSONObject user = store.user(req);
		JSONObject chat = store.find("chats", "id", req.pathInt("chatId"));
		int uid = user.getIntValue("id");
		if (chat == null || (chat.getIntValue("userid") != uid && chat.getIntValue("objectid") != uid))
			throw new ApiError(404, "会话不存在");
		JSONObject other = store.find("users", "id",
				chat.getIntValue("userid") == uid ? chat.getIntValue("objectid") : chat.getIntValue("userid"));
		JSONObject expert = user.getIntValue("identity") == 2 && other.getIntValue("identity") != 2 ? user : other;
		JSONObject ret = new JSONObject(true);
		ret.put("servidentity", user.getIntValue("identity"));
		ret.put("customercare", user.getIntValue("customerservice") == 1 ? 1 : other.getIntValue("customerservice") == 1 ? 2 : 0);
		ret.put("curExpertId", expert.getIntValue("id"));
		for (Object row : store.table("serviceproducts")) {
			JSONObject p = (JSONObject) row;
			if (p.getIntValue("userid") != expert.getIntValue("id") || p.getIntValue("status") != 1)
				continue;
			if (p.getIntValue("servicetype") == 1)
				ret.put("msgservid", p.getIntValue("id"));
			else if (p.getIntValue("servicetype") == 2) {
				ret.put("telservid", p.getIntValue("id"));
				ret.put("telservprice", money(p, "price"));
			}
		}
		JSONArray services = new JSONArray();
		for (Object row : store.table("orders")) {
			JSONObject o = (JSONObject) row;
			if (o.getIntValue("chatid") != chat.getIntValue("id") || o.getIntValue("paystatus") != 1
					|| o.getIntValue("status") != 0 || o.containsKey("endtime"))
				continue;
			// a network call's count is the minutes left after the calls (M6)
			services.add(new JSONObject(true).fluentPut("id", o.getIntValue("id"))
					.fluentPut("servcnt", Math.max(0, o.getIntValue("servcnt") - o.getIntValue("servicetime")))
					.fluentPut("servcontent", o.getString("servcontent")).fluentPut("servicetype", o.getIntValue("servicetype")));
			ret.put("curServType", o.getIntValue("servicetype"));
			ret.put("curOrderPrice", money(o, "totalprice"));
			ret.put("curOrderId", o.getIntValue("id"));
			if (o.getIntValue("servicetype") == 2)
				ret.put("lastbuytelservid", o.getIntValue("id"));
		}
		ret.put("servicelist", services);
		return Resp.ok(ret);
	}
}
