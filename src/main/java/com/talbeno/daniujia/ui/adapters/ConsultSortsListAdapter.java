/*
 * An adapter that shows one row per first-level category, with an icon loaded from its URL and the
 * name. Rows reuse their inflated view through a Holder kept in the view's tag. The public nameTv
 * lets the click code read a row's name back from that holder.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.KBVo.FirstLvlItem;
import com.talbeno.daniujia.utils.DisplayUtil;

import java.util.List;

/**
 * 顾问分类列表，每行是一个一级分类(图标+名称)
 */
public class ConsultSortsListAdapter extends BaseAdapter {
	private Activity mCtx;
	private List<FirstLvlItem> mFirstLvlItems;

	public ConsultSortsListAdapter(Activity act, List<FirstLvlItem> firstLvlItems) {
		mCtx = act;
		mFirstLvlItems = firstLvlItems;
	}

	@Override
	public int getCount() {
		return mFirstLvlItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mFirstLvlItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			// Inflated with a null parent, so the row layout's root layout params are not applied.
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.consult_sorts_list_item, null);
			holder.iconIv = (ImageView) convertView.findViewById(R.id.icon);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name);
			// The holder is kept in the tag so that a recycled view skips the findViewById calls.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		FirstLvlItem item = mFirstLvlItems.get(position);
		// The icon is set again on every bind so a recycled row does not keep another category's
		// image.
		DisplayUtil.display(holder.iconIv, item.iconurl);
		// 点击时从holder里取分类名作为搜索内容
		holder.nameTv.setText(item.name);
		return convertView;
	}

	public class Holder {
		ImageView iconIv;
		public TextView nameTv;
	}
}
