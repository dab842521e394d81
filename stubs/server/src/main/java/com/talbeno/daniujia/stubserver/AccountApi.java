// Stands in for the app's backend: sign-in area (login, SMS code, register, password reset and change, logout, identity, user centre, social login and binding).
package com.talbeno.daniujia.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class AccountApi {
	private final Store store;
	private final ChatRecorder recorder;
	/** mobile -> {code, flag} of the last SMS "sent" */
	private final Map<String, String[]> verifyCodes = new HashMap<String, String[]>();
	private final Random random = new Random();

	public AccountApi(Store store, ChatRecorder recorder) {
		this.store = store;
		this.recorder = recorder;
	}

	public void register(Router r) {
		r.post("/login", this::login);
		r.post("/getverifycode", this::getVerifyCode);
		r.post("/register", this::registerUser);
		r.post("/password/reset", this::resetPassword);
		r.post("/user/password/change", this::changePassword);
		r.post("/user/logout", this::logout);
		r.get("/user/identity/{uid}", this::identity);
		r.get("/user/centerinfo/{uid}", this::centerInfo);
		r.post("/api/social/user/register", this::socialRegister);
		r.post("/api/social/user/bind", this::socialBind);
	}

	/** what LoginActivity parses into UserInfo */
	static JSONObject userInfo(JSONObject user) {
		JSONObject info = new JSONObject(true);
		info.put("userId", user.getIntValue("id"));
		info.put("username", user.getString("username"));
		info.put("name", user.getString("name"));
		info.put("head", user.getString("imgurl"));
		info.put("identity", user.getIntValue("identity"));
		return info;
	}

	/** the app still connected with an earlier login of the user is told it is logged in elsewhere (10) */
	private Resp loggedIn(JSONObject body, JSONObject user) {
		if (store.liveLogin(user.getString("username")) != null)
			recorder.tell(user.getString("username"), 10);
		return Resp.ok(body).header("token", store.login(user.getIntValue("id")));
	}

	// A1 username, password -> UserInfo
	private Resp login(Req req) {
		JSONObject user = store.find("users", "username", req.need("username"));
		if (user == null || !user.getString("password").equals(req.need("password")))
			throw new ApiError(400, "用户名或密码错误");
		return loggedIn(userInfo(user), user);
	}

	// A3 mobile, flag (1 register, 2 reset) -> mobileisregist, message
	private Resp getVerifyCode(Req req) throws IOException {
		String mobile = req.need("mobile");
		String flag = req.need("flag");
		boolean registered = store.find("users", "mobile", mobile) != null;
		JSONObject ret = new JSONObject(true);
		if (flag.equals("1") && registered) {
			ret.put("mobileisregist", 1);
			ret.put("message", "该手机号已注册，是否找回密码？");
			return Resp.ok(ret);
		}
		if (flag.equals("2") && !registered)
			throw new ApiError(400, "该手机号未注册");
		if (!flag.equals("1") && !flag.equals("2"))
			throw new ApiError(400, "参数错误: flag");
		String code = String.format("%06d", random.nextInt(1000000));
		verifyCodes.put(mobile, new String[] { code, flag });
		sendSms(mobile, flag, code);
		ret.put("mobileisregist", registered ? 1 : 0);
		return Resp.ok(ret);
	}

	/** no SMS gateway: the message goes to the log file (-Ddnj.sms.log, default sms.log) */
	private void sendSms(String mobile, String flag, String code) throws IOException {
		Path log = Paths.get(System.getProperty("dnj.sms.log", "sms.log")).toAbsolutePath();
		Files.createDirectories(log.getParent());
		String line = LocalDateTime.now().withNano(0) + " mobile=" + mobile + " flag=" + flag + " code=" + code + "\n";
		Files.write(log, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private boolean checkCode(String mobile, String flag, String code) {
		String[] sent = verifyCodes.get(mobile);
		return sent != null && sent[0].equals(code) && sent[1].equals(flag);
	}

	// A4 username, password, mobile, verifycode, source -> UserInfo (ignored by the app)
	private Resp registerUser(Req req) {
		String username = req.need("username");
		String password = req.need("password");
		String mobile = req.need("mobile");
		if (!checkCode(mobile, "1", req.need("verifycode")))
			throw new ApiError(400, "验证码错误");
		JSONObject user = newUser(username, password, mobile);
		return loggedIn(userInfo(user), user);
	}

	/** a plain user with a free username and mobile; the mobile's code is used up */
	private JSONObject newUser(String username, String password, String mobile) {
		if (store.find("users", "username", username) != null)
			throw new ApiError(400, "用户名已存在");
		if (store.find("users", "mobile", mobile) != null)
			throw new ApiError(400, "该手机号已注册");
		verifyCodes.remove(mobile);
		JSONObject user = new JSONObject(true);
		user.put("id", store.nextId("users"));
		user.put("username", username);
		user.put("password", password);
		user.put("mobile", mobile);
		user.put("name", "");
		user.put("imgurl", "");
		user.put("identity", 1);
		user.put("balance", 0);
		user.put("socialids", new JSONArray());
		store.table("users").add(user);
		return user;
	}

	// A5 mobile, verifycode, newpassword, repeatpassword -> returncode "success" / "fail", returnmsg; the user's connected app
	// is told its credentials no longer hold (11)
	private Resp resetPassword(Req req) {
		String mobile = req.need("mobile");
		String password = req.form("newpassword");
		JSONObject user = store.find("users", "mobile", mobile);
		String msg = null;
		if (user == null)
			msg = "该手机号未注册";
		else if (!checkCode(mobile, "2", req.form("verifycode")))
			msg = "验证码错误";
		else if (password == null || password.isEmpty())
			msg = "请输入新密码";
		else if (!password.equals(req.form("repeatpassword")))
			msg = "两次输入的密码不一致";
		JSONObject ret = new JSONObject(true);
		if (msg != null) {
			ret.put("returncode", "fail");
			ret.put("returnmsg", msg);
			return Resp.ok(ret);
		}
		verifyCodes.remove(mobile);
		user.put("password", password);
		if (store.liveLogin(user.getString("username")) != null)
			recorder.tell(user.getString("username"), 11);
		ret.put("returncode", "success");
		ret.put("returnmsg", "密码重置成功");
		return Resp.ok(ret);
	}

	// A9 userid, oldpassword, newpassword (token) -> {}; the old password must be the user's; an app connected with
	// another login of the user is told its credentials no longer hold (11)
	private Resp changePassword(Req req) {
		JSONObject user = store.user(req);
		if (!user.getString("password").equals(req.form("oldpassword")))
			throw new ApiError(400, "原密码错误");
		user.put("password", req.need("newpassword"));
		String live = store.liveLogin(user.getString("username"));
		if (live != null && !live.equals(req.header("token")))
			recorder.tell(user.getString("username"), 11);
		return Resp.ok(new JSONObject());
	}

	// A6 userid (token) -> {}
	private Resp logout(Req req) {
		store.user(req);
		store.logout(req.header("token"));
		return Resp.ok(new JSONObject());
	}

	// A7 -> IdentityVo{identity, userid}
	private Resp identity(Req req) {
		store.user(req);
		JSONObject user = store.find("users", "id", req.pathInt("uid"));
		if (user == null)
			throw new ApiError(404, "用户不存在");
		JSONObject ret = new JSONObject(true);
		ret.put("identity", user.getIntValue("identity"));
		ret.put("userid", user.getIntValue("id"));
		return Resp.ok(ret);
	}

	// U1 -> UserCenterVo: username, industry and scale, balance, valid coupons, questions asked
	private Resp centerInfo(Req req) {
		store.user(req);
		JSONObject user = store.find("users", "id", req.pathInt("uid"));
		if (user == null)
			throw new ApiError(404, "用户不存在");
		int coupons = 0, questions = 0;
		for (Object row : store.table("coupons")) {
			JSONObject c = (JSONObject) row;
			if (c.getIntValue("userid") == user.getIntValue("id") && c.getIntValue("status") == 0
					&& c.getLongValue("deadtime") > System.currentTimeMillis() / 1000)
				coupons++;
		}
		for (Object row : store.table("questions"))
			if (((JSONObject) row).getIntValue("userid") == user.getIntValue("id"))
				questions++;
		JSONObject ret = new JSONObject(true);
		ret.put("id", user.getIntValue("id"));
		ret.put("imgurl", user.getString("imgurl"));
		ret.put("username", user.getString("username"));
		JSONObject industry = store.find("industries", "id", user.getIntValue("industry_id"));
		JSONObject scale = store.find("scales", "id", user.getIntValue("scale_id"));
		ret.put("industryname", industry == null ? "" : industry.getString("name"));
		ret.put("scaletitle", scale == null ? "" : scale.getString("title"));
		ret.put("myask", String.valueOf(questions));
		ret.put("actbalance", user.getFloatValue("balance"));
		ret.put("giftcnt", coupons);
		return Resp.ok(ret);
	}

	// A2 signal (third-party uid), socialimage -> redirectToRegister 1, or 0 + UserInfo + password
	private Resp socialRegister(Req req) {
		String signal = req.need("signal");
		JSONArray users = store.table("users");
		for (int i = 0; i < users.size(); i++) {
			JSONObject user = users.getJSONObject(i);
			JSONArray ids = user.getJSONArray("socialids");
			if (ids != null && ids.contains(signal)) {
				JSONObject ret = new JSONObject(true);
				ret.put("redirectToRegister", 0);
				ret.putAll(userInfo(user));
				ret.put("password", user.getString("password"));
				return loggedIn(ret, user);
			}
		}
		return Resp.ok(new JSONObject().fluentPut("redirectToRegister", 1));
	}

	// A8 username, mobile, verifycode (flag 1), qquid / weibouid / wxopenid (+ unionid), socialimage
	// -> a new user bound to the third-party id, answered like /login plus the password it was given
	private Resp socialBind(Req req) {
		String username = req.need("username");
		String mobile = req.need("mobile");
		if (!checkCode(mobile, "1", req.need("verifycode")))
			throw new ApiError(400, "验证码错误");
		String signal = req.form("qquid") != null ? req.form("qquid")
				: req.form("weibouid") != null ? req.form("weibouid") : req.need("wxopenid");
		JSONObject user = newUser(username, String.format("%06d", random.nextInt(1000000)), mobile);
		user.put("imgurl", req.form("socialimage"));
		user.getJSONArray("socialids").add(signal);
		JSONObject ret = userInfo(user);
		ret.put("password", user.getString("password"));
		return loggedIn(ret, user);
	}
}
