// Stands in for the app's backend: my wallet (balance, withdrawal to Alipay or a bank card, income and expense records, coupons).
package com.talbeno.daniujia.stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class WalletApi {
	private final Store store;
	private final UserCenterApi center;

	public WalletApi(Store store) {
		this.store = store;
		this.center = new UserCenterApi(store);
	}

	public void register(Router r) {
		r.get("/user/balance/get/{uid}", this::balance);
		r.post("/balance/turnout", this::turnout);
		r.get("/user/balance/records/{uid}/{page}", this::records);
		r.get("/user/gift/list/{uid}/{type}/{page}", this::gifts);
	}

	static BigDecimal balanceOf(JSONObject user) {
		BigDecimal balance = user.getBigDecimal("balance");
		return (balance == null ? BigDecimal.ZERO : balance).setScale(2, RoundingMode.HALF_UP);
	}

	// P3 -> balance, as text with two decimals
	private Resp balance(Req req) {
		JSONObject user = center.pathUser(req);
		return Resp.ok(new JSONObject().fluentPut("balance", balanceOf(user).toPlainString()));
	}

	// U8 userid, type alipay (account, alipayrealname) / bank (account, deposit, accountname), balance = amount;
	// no more than the balance; the amount leaves the balance and is written as a record with flag 0
	private Resp turnout(Req req) {
		JSONObject user = store.user(req);
		String type = req.need("type");
		String account = req.need("account");
		String desc;
		if (type.equals("alipay"))
			desc = "提现到支付宝 " + account + " (" + req.need("alipayrealname") + ")";
		else if (type.equals("bank"))
			desc = "提现到" + req.need("deposit") + " " + account + " (" + req.need("accountname") + ")";
		else
			throw new ApiError(400, "参数错误: type");
		BigDecimal amount;
		try {
			amount = new BigDecimal(req.need("balance")).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			throw new ApiError(400, "请输入正确的金额");
		}
		if (amount.signum() <= 0)
			throw new ApiError(400, "请输入正确的金额");
		BigDecimal balance = balanceOf(user);
		if (amount.compareTo(balance) > 0)
			throw new ApiError(400, "提现金额不能超过余额");
		user.put("balance", balance.subtract(amount));
		JSONObject record = new JSONObject(true);
		record.put("id", store.nextId("balancerecords"));
		record.put("userid", user.getIntValue("id"));
		record.put("flag", 0);
		record.put("amount", amount);
		record.put("actbalance", user.getBigDecimal("balance"));
		record.put("recordtime", System.currentTimeMillis() / 1000);
		record.put("descrip", desc);
		store.table("balancerecords").add(record);
		return Resp.ok(new JSONObject());
	}

	// -> AccBalanceVo: the user's records, newest first
	private Resp records(Req req) {
		JSONObject user = center.pathUser(req);
		JSONArray rows = center.rowsOf("balancerecords", "userid", user.getIntValue("id"));
		rows.sort(Comparator.comparingLong((Object r) -> ((JSONObject) r).getLongValue("recordtime"))
				.thenComparingInt(r -> ((JSONObject) r).getIntValue("id")).reversed());
		return Resp.ok(UserCenterApi.page(rows, "records", req.pathInt("page")));
	}

	// U7 -> CouponVo: type 1 the valid coupons (unused, not expired), 2 the history (used or expired)
	private Resp gifts(Req req) {
		JSONObject user = center.pathUser(req);
		boolean history = req.pathInt("type") == 2;
		long now = System.currentTimeMillis() / 1000;
		JSONArray rows = new JSONArray();
		for (Object row : center.rowsOf("coupons", "userid", user.getIntValue("id"))) {
			JSONObject c = (JSONObject) row;
			boolean valid = c.getIntValue("status") == 0 && c.getLongValue("deadtime") > now;
			if (valid == history)
				continue;
			JSONObject gift = new JSONObject(true);
			gift.put("id", c.getIntValue("id"));
			gift.put("title", c.getString("title") != null ? c.getString("title") : c.getIntValue("value") + "元代金券");
			gift.put("value", c.getIntValue("value"));
			gift.put("status", c.getIntValue("status"));
			gift.put("createtime", c.getLongValue("createtime"));
			gift.put("usetime", c.getLongValue("usetime"));
			gift.put("deadtime", c.getLongValue("deadtime"));
			gift.put("gtype", c.getIntValue("gtype"));
			rows.add(gift);
		}
		rows.sort(Comparator.comparingLong((Object r) -> ((JSONObject) r).getLongValue("deadtime")));
		return Resp.ok(UserCenterApi.page(rows, "gifts", req.pathInt("page")));
	}
}
