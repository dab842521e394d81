// Stands in for the app's backend: network calls (the minutes a call took off the service bought).
package com.talbeno.daniujia.stubserver;

import com.alibaba.fastjson.JSONObject;

public class CallApi {
	private final Store store;

	public CallApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.post("/user/networkcall/servicerecord", this::serviceRecord);
	}

	// M6 userid, service_id, servicetime (minutes) -> {}: the caller is the consultant of the paid network call
	// service; its minutes called go up, so the minutes left (M1's servcnt) go down
	private Resp serviceRecord(Req req) {
		JSONObject user = store.user(req);
		req.need("userid");
		JSONObject order = store.find("orders", "id", req.need("service_id"));
		if (order == null || order.getIntValue("servicetype") != 2 || order.getIntValue("paystatus") != 1)
			throw new ApiError(404, "服务不存在");
		if (order.getIntValue("expertid") != user.getIntValue("id"))
			throw new ApiError(403, "无权操作");
		int minutes = Integer.parseInt(req.need("servicetime"));
		if (minutes < 1)
			throw new ApiError(400, "参数错误: servicetime");
		order.put("servicetime", order.getIntValue("servicetime") + minutes);
		return Resp.ok(new JSONObject());
	}
}
