// Stands in for the app's backend: categories, subcategories, industries and company scales.
package com.talbeno.daniujia.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CategoryApi {
	private final Store store;

	public CategoryApi(Store store) {
		this.store = store;
	}

	public void register(Router r) {
		r.get("/knowledgecategorys/home", this::home);
		r.get("/knowledgesubcategorys/bycategory/{catcode}", this::subcategories);
		r.get("/categorys", this::categories);
		r.get("/subcategorys/{catcode}", this::subcategories);
		r.get("/industrys/get/{page}", req -> Resp.ok(wholeTable("industries", "industrys")));
		r.get("/scales/get/{page}", req -> Resp.ok(wholeTable("scales", "scales")));
	}

	/** the whole table as one page */
	private JSONObject wholeTable(String table, String key) {
		return Resp.page(store.table(table), 1, store.table(table).size(), key);
	}

	/** the subcategories of one category */
	JSONArray subcategoriesOf(int catcode) {
		JSONArray ret = new JSONArray();
		for (Object row : store.table("subcategories"))
			if (((JSONObject) row).getIntValue("catcode") == catcode)
				ret.add(new JSONObject(true).fluentPut("subcatcode", ((JSONObject) row).getIntValue("subcatcode"))
						.fluentPut("name", ((JSONObject) row).getString("name")));
		return ret;
	}

	// T1 -> KBVo: every category, and the first one's subcategories
	private Resp home(Req req) {
		JSONArray categories = store.table("categories");
		int first = categories.isEmpty() ? 0 : categories.getJSONObject(0).getIntValue("catcode");
		JSONObject ret = new JSONObject(true);
		ret.put("catcode", String.valueOf(first));
		ret.put("categorys", categories);
		ret.put("subcategorys", subcategoriesOf(first));
		return Resp.ok(ret);
	}

	// T3 -> FirstLevClassifyVo
	private Resp categories(Req req) {
		return Resp.ok(new JSONObject().fluentPut("categorys", store.table("categories")));
	}

	// T2, T4 -> subcategorys of the category in the path
	private Resp subcategories(Req req) {
		return Resp.ok(new JSONObject().fluentPut("subcategorys", subcategoriesOf(req.pathInt("catcode"))));
	}
}
